package com.quavivio.merchant.db.util;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * the builder help construct or deconstruct the objects between sqlite database
 * @param <T>
 */
abstract 
public class DatabaseBuilder<T> {
	public abstract T build(Cursor c);
	
	public abstract ContentValues deconstruct(T obj);
}
