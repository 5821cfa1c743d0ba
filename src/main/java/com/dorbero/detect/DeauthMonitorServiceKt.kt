package com.dorbero.detect

/**
 * File-private, so it doesn't clash with the TAG declared in AlertManager.kt.
 */
private const val TAG = "DeauthMonitorSvc"
