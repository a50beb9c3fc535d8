/*
 * Checked exception AppDao throws when a query returns a null cursor.
 */
package com.lorrelix.apkmanager.exceptions;

public class CursorNotFindException extends Exception {
    public CursorNotFindException(String message) {
        super(message);
    }
}
