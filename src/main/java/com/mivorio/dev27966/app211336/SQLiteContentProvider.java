/*
 * Abstract ContentProvider base that holds one Boolean per thread through a ThreadLocal.
 */
package com.mivorio.dev27966.app211336;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<>();

}
