/*
 * Opens a SQLite file through Exposed, creating its folder, its tables and any missing columns,
 * and writing the schema version. Reads run in plain transactions, while writes, including the
 * setup in init, go through one lock so that only one writing transaction from this instance runs
 * at a time.
 */
package com.altatix.sqlite

import java.nio.file.Files
import java.nio.file.Path
import java.sql.Connection
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.jetbrains.exposed.v1.core.DatabaseConfig
import org.jetbrains.exposed.v1.core.Table
import org.jetbrains.exposed.v1.core.statements.StatementType
import org.jetbrains.exposed.v1.jdbc.Database
import org.jetbrains.exposed.v1.jdbc.JdbcTransaction
import org.jetbrains.exposed.v1.jdbc.SchemaUtils
import org.jetbrains.exposed.v1.jdbc.transactions.TransactionManager
import org.jetbrains.exposed.v1.jdbc.transactions.transaction

/** A SQLite file through Exposed, its [Schema]'s tables created on open. */
class SqliteDatabase(file: Path, schema: Schema) : AutoCloseable {
    /**
     * version is stored as SQLite's user_version; wal switches the journal to write-ahead logging.
     */
    class Schema(val version: Int, val tables: List<Table>, val wal: Boolean)

    /** One writer at a time. */
    private val writing = ReentrantLock()

    private val db: Database

    init {
        // Creates the parent folders so SQLite can create the file.
        file.toAbsolutePath().parent?.let { Files.createDirectories(it) }
        db = Database.connect(
            "jdbc:sqlite:${file.toAbsolutePath()}",
            driver = "org.sqlite.JDBC",
            setupConnection = { connection ->
                connection.createStatement().use { statement ->
                    if (schema.wal) statement.execute("PRAGMA journal_mode=WAL")
                    // Runs for each new connection: a connection waits up to 5000 ms on a locked
                    // database before failing.
                    statement.execute("PRAGMA busy_timeout=5000")
                }
            },
            // SQLite knows only SERIALIZABLE and READ_UNCOMMITTED.
            databaseConfig = DatabaseConfig { defaultIsolationLevel = Connection.TRANSACTION_SERIALIZABLE },
        )
        // Runs under the write lock like any other write.
        write {
            val tables = schema.tables.toTypedArray()
            SchemaUtils.create(*tables)
            // Tables that already exist gain the columns the schema has since added.
            SchemaUtils.addMissingColumnsStatements(*tables).forEach { exec(it) }
            // Marked as an UPDATE statement rather than left for Exposed to classify.
            exec("PRAGMA user_version = ${schema.version}", explicitStatementType = StatementType.UPDATE)
        }
    }

    /**
     * Takes no lock, so reads can run alongside a write as far as SQLite allows.
     */
    fun <T> read(block: JdbcTransaction.() -> T): T = transaction(db) { block() }

    fun <T> write(block: JdbcTransaction.() -> T): T = writing.withLock { transaction(db) { block() } }

    override fun close() {
        TransactionManager.closeAndUnregister(db)
    }
}
