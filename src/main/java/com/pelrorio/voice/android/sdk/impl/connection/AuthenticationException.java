/*
 * Checked exception that carries no message, cause or fields of its own.
 */
package com.pelrorio.voice.android.sdk.impl.connection;

public class AuthenticationException  extends Exception{}
