package com.altatix.ai.session

/** How to judge one thing, read by name, and the tools reading it unlocks. */
class SessionSkill(val name: String, val text: String, val tools: List<String>)
