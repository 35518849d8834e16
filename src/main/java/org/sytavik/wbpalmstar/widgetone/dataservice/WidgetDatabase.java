/*
 * Wraps the private widget.db SQLite database. open creates or opens it and makes sure the widget
 * table, keyed by appId, exists; execute runs a statement with bound arguments; close releases the
 * database. open must be called before execute and close.
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class WidgetDatabase {

	private final Context context;
	private SQLiteDatabase db;

	public WidgetDatabase(Context context) {
		this.context = context;
	}

	public void open() {
		db = context.openOrCreateDatabase("widget.db", Context.MODE_PRIVATE,
				null);
		db.execSQL("CREATE TABLE IF NOT EXISTS widget(appId TEXT PRIMARY KEY, spaceStatus INTEGER)");
	}

	public void execute(String sql, Object... args) {
		// The arguments bind to the ? placeholders in order.
		db.execSQL(sql, args);
	}

	public void close() {
		db.close();
	}
}
