/*
 * IOException subclass that carries an integer status code and no message.
 */
package jp.co.tallevex.chkmemo

import java.io.IOException

class HistoryHttpException(val code: Int) : IOException()
