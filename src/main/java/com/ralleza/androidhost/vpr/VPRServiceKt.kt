/*
 * Log tag for the classes in this package that write logs.
 */
package com.ralleza.androidhost.vpr

const val TAG = "VPRService"
