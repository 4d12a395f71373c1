/*
 * Private enum of three states, usable only within this file.
 */
package jp.co.tallevex.chkmemo

private enum class HistoryDetail { VIEW, REPLACE, DELETE }
