/*
 * Keeps cached web images, conversations and transactions in one SQLite database. Images are
 * stored as bitmap bytes under an item id; conversations and transactions are stored as JSON text
 * under their integer id. Writes turn objects into ContentValues through the get*ContentValues
 * helpers and insert them inside a transaction. Reads walk a cursor and rebuild objects through
 * getImage, getConversation and getTransaction. Each public read or write holds dbLock while it
 * opens the helper's database, and clearing a table also resets the matching last-updated time in
 * JabiLocalStorage.
 */
package com.garmerix.jabi.storage

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.garmerix.core.data.WebImage
import com.garmerix.core.utils.ImageUtil
import com.garmerix.jabi.data.Conversation
import com.garmerix.jabi.data.Transaction
import org.json.JSONObject
import java.util.Date

class JabiDatabase(
	context: Context,
	factory: SQLiteDatabase.CursorFactory?
):
	SQLiteOpenHelper(
		context,
		DATABASE_NAME,
		factory,
		DATABASE_VERSION
	)
{
	companion object {
		private const val DATABASE_NAME = "JabiDatabase"
		private const val DATABASE_VERSION = 1
		private const val TABLE_IMAGES_NAME = "ImagesTable"
		private const val IMAGES_ID = "ImagesId"
		private const val IMAGES_ITEM_ID = "ImagesItemId"
		private const val IMAGES_SOURCE = "ImagesSource"
		private const val IMAGES_STORED_DATE = "ImagesStoredDate"
		private const val TABLE_CONVERSATIONS_NAME = "ConversationsTable"
		private const val CONVERSATIONS_ID = "ConversationsId"
		private const val CONVERSATIONS_JSON = "ConversationsJson"
		private const val TABLE_TRANSACTIONS_NAME = "TransactionsTable"
		private const val TRANSACTIONS_ID = "TransactionsId"
		private const val TRANSACTIONS_JSON = "TransactionsJson"
	}
	@JvmField
	val dbLock = Any()
	override fun onCreate(db: SQLiteDatabase) {
		// IMAGES_ID is UNIQUE rather than the key that reads use: lookups and deletes go by item
		// id, and many images may share one item id.
		val createImagesTable = "CREATE TABLE $TABLE_IMAGES_NAME " +
			"($IMAGES_ID LONG UNIQUE, $IMAGES_ITEM_ID LONG, $IMAGES_SOURCE MEDIUMBLOB, $IMAGES_STORED_DATE LONG)"
		db.execSQL(createImagesTable)

		// Conversations and transactions each take one row per integer primary key, so inserting
		// an existing id conflicts and CONFLICT_REPLACE overwrites the whole JSON string.
		val createConversationsTable = "CREATE TABLE $TABLE_CONVERSATIONS_NAME " +
			"($CONVERSATIONS_ID INTEGER PRIMARY KEY, $CONVERSATIONS_JSON TEXT)"
		db.execSQL(createConversationsTable)

		val createTransactionsTable = "CREATE TABLE $TABLE_TRANSACTIONS_NAME " +
			"($TRANSACTIONS_ID INTEGER PRIMARY KEY, $TRANSACTIONS_JSON TEXT)"
		db.execSQL(createTransactionsTable)
	}
	override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
	}
	fun getContentValues(image: WebImage): ContentValues {
		val contentValues = ContentValues()
		contentValues.put(IMAGES_ID, image.id)
		contentValues.put(IMAGES_ITEM_ID, image.itemId)
		contentValues.put(IMAGES_SOURCE, ImageUtil.bitmapToByteArray(image.source))
		// The write time stamped here is what deleteImages compares against; getImage never reads
		// it back.
		val currentTimeMs = Date().time
		contentValues.put(IMAGES_STORED_DATE, currentTimeMs)
		return contentValues
	}
	/**
	 * Builds a WebImage from the id, item id and decoded bitmap bytes at the cursor's current row;
	 * getColumnIndexOrThrow throws if a column is absent.
	 */
	fun getImage(cursor: Cursor): WebImage {
		val id = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGES_ID))
		val itemId = cursor.getLong(cursor.getColumnIndexOrThrow(IMAGES_ITEM_ID))
		val bitmapBytes = cursor.getBlob(cursor.getColumnIndexOrThrow(IMAGES_SOURCE))
		val bitmap = ImageUtil.byteArrayToBitmap(bitmapBytes)
		return WebImage(id, itemId, bitmap)
	}
	/**
	 * Each value in ids is matched against the item id column, not the image id, with one query
	 * per value. Results are appended in the order of ids, so a repeated value yields its images
	 * twice, and an empty list returns an empty list.
	 */
	fun getImages(ids: List<Long>): ArrayList<WebImage> {
		val imageList = ArrayList<WebImage>()
		// Under dbLock like the writes: each call closes the shared database, which must not
		// happen while another thread still uses it.
		synchronized(dbLock) {
			val db = this.readableDatabase
			for (itemId in ids) {
				val itemIdString = itemId.toString()
				val cursor = db.query(
					TABLE_IMAGES_NAME,
					null, "$IMAGES_ITEM_ID=?", arrayOf(itemIdString), null, null, null,
				)
				cursor.use {
					// On an empty cursor moveToFirst leaves isAfterLast true, so the loop body
					// never runs.
					it.moveToFirst()
					while (!it.isAfterLast) {
						imageList.add(getImage(it))
						it.moveToNext()
					}
				}
				cursor.close()
			}
			db.close()
		}
		return imageList
	}
	/**
	 * CONFLICT_IGNORE keeps the existing row for a repeated image id, so its stored date is not
	 * refreshed and deleteImages still judges it by the first write time. An exception before
	 * setTransactionSuccessful rolls back the whole batch.
	 */
	fun addImages(images: ArrayList<WebImage>) {
		// Writes are serialized on dbLock.
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.beginTransaction()
				try {
					for (image in images) {
						val record = getContentValues(image)
						sqlDb.insertWithOnConflict(TABLE_IMAGES_NAME, null, record, SQLiteDatabase.CONFLICT_IGNORE)
					}
					sqlDb.setTransactionSuccessful()
				} finally {
					sqlDb.endTransaction()
				}
				sqlDb.close()
			}
		}
	}
	fun deleteImagesFromItem(itemId: Long) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.delete(TABLE_IMAGES_NAME, "$IMAGES_ITEM_ID=?", arrayOf(itemId.toString()))
				sqlDb.close()
			}
		}
	}
	// Deletes all images stored before the given date.
	fun deleteImages(untilStoredDate: Date) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				val dateStr = untilStoredDate.time.toString()
				sqlDb.delete(
					TABLE_IMAGES_NAME,
					"$IMAGES_STORED_DATE<?", arrayOf(dateStr),
				)
				sqlDb.close()
			}
		}
	}
	fun getConversationContentValues(conversation: Pair<Long, String>): ContentValues {
		val contentValues = ContentValues()
		contentValues.put(CONVERSATIONS_ID, conversation.first)
		contentValues.put(CONVERSATIONS_JSON, conversation.second)
		return contentValues
	}
	fun getConversation(cursor: Cursor): Conversation {
		val conversationJsonString = cursor.getString(cursor.getColumnIndexOrThrow(CONVERSATIONS_JSON))
		// Text that is not valid JSON makes JSONObject throw, which ends getConversations with no
		// list returned.
		val conversationJson = JSONObject(conversationJsonString)
		return Conversation.CREATOR.createFromJson(conversationJson)
	}
	fun getConversations(): ArrayList<Conversation> {
		val conversationList = arrayListOf<Conversation>()
		// Under dbLock like getImages: closing the shared database must wait for the writes.
		synchronized(dbLock) {
			val db = this.readableDatabase
			val cursor = db.query(
				TABLE_CONVERSATIONS_NAME,
				null, null, null, null, null, null,
			)
			cursor.use {
				it.moveToFirst()
				while (!it.isAfterLast) {
					conversationList.add(getConversation(it))
					it.moveToNext()
				}
			}
			cursor.close()
			db.close()
		}
		return conversationList
	}
	/**
	 * After deleting every row, the last-updated time is reset to 0, which
	 * getLastUpdatedConversationsTime then reports as null.
	 */
	fun clearConversations(context: Context) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.delete(TABLE_CONVERSATIONS_NAME, null, null)
				sqlDb.close()
				JabiLocalStorage.resetLastUpdatedConversationsTime(context)
			}
		}
	}
	/**
	 * Upserts: ids already stored are overwritten, new ids are inserted, and rows whose ids are
	 * not in the list stay untouched, all in one transaction.
	 */
	fun updateConversations(conversations: ArrayList<Conversation>) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.beginTransaction()
				try {
					for (conversation in conversations) {
						val conversationId = conversation.id
						val conversationJsonString = conversation.toJson().toString()
						val record = getConversationContentValues(Pair(conversationId, conversationJsonString))
						sqlDb.insertWithOnConflict(TABLE_CONVERSATIONS_NAME, null, record, SQLiteDatabase.CONFLICT_REPLACE)
					}
					sqlDb.setTransactionSuccessful()
				} finally {
					sqlDb.endTransaction()
				}
				sqlDb.close()
			}
		}
	}
	fun getTransactionContentValues(transaction: Pair<Long, String>): ContentValues {
		val contentValues = ContentValues()
		contentValues.put(TRANSACTIONS_ID, transaction.first)
		contentValues.put(TRANSACTIONS_JSON, transaction.second)
		return contentValues
	}
	fun getTransaction(cursor: Cursor): Transaction {
		val transactionJsonString = cursor.getString(cursor.getColumnIndexOrThrow(TRANSACTIONS_JSON))
		val transactionJson = JSONObject(transactionJsonString)
		return Transaction.CREATOR.createFromJson(transactionJson)
	}
	fun getTransactions(): ArrayList<Transaction> {
		val transactionList = arrayListOf<Transaction>()
		// Under dbLock like getImages: closing the shared database must wait for the writes.
		synchronized(dbLock) {
			val db = this.readableDatabase
			val cursor = db.query(
				TABLE_TRANSACTIONS_NAME,
				null, null, null, null, null, null,
			)
			cursor.use {
				it.moveToFirst()
				while (!it.isAfterLast) {
					transactionList.add(getTransaction(it))
					it.moveToNext()
				}
			}
			cursor.close()
			db.close()
		}
		return transactionList
	}
	/**
	 * Same pattern as clearConversations, for the transactions table and its last-updated time.
	 */
	fun clearTransactions(context: Context) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.delete(TABLE_TRANSACTIONS_NAME, null, null)
				sqlDb.close()
				JabiLocalStorage.resetLastUpdatedTransactionsTime(context)
			}
		}
	}
	/**
	 * Upserts a single transaction; a failure in toJson leaves the table as it was because nothing
	 * is committed.
	 */
	fun updateTransaction(transaction: Transaction) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.beginTransaction()
				try {
					val transactionId = transaction.id
					val transactionJsonString = transaction.toJson().toString()
					val record = getTransactionContentValues(Pair(transactionId, transactionJsonString))
					sqlDb.insertWithOnConflict(TABLE_TRANSACTIONS_NAME, null, record, SQLiteDatabase.CONFLICT_REPLACE)
					sqlDb.setTransactionSuccessful()
				} finally {
					sqlDb.endTransaction()
				}
				sqlDb.close()
			}
		}
	}
	/**
	 * Despite the name, CONFLICT_REPLACE overwrites any transaction whose id is already stored,
	 * unlike addImages, which skips repeated ids.
	 */
	fun addTransactions(transactions: ArrayList<Transaction>) {
		synchronized(dbLock) {
			val db = this.writableDatabase
			db.let { sqlDb ->
				sqlDb.beginTransaction()
				try {
					for (transaction in transactions) {
						val transactionId = transaction.id
						val transactionJsonString = transaction.toJson().toString()
						val record = getTransactionContentValues(Pair(transactionId, transactionJsonString))
						sqlDb.insertWithOnConflict(TABLE_TRANSACTIONS_NAME, null, record, SQLiteDatabase.CONFLICT_REPLACE)
					}
					sqlDb.setTransactionSuccessful()
				} finally {
					sqlDb.endTransaction()
				}
			}
		}
	}
}
