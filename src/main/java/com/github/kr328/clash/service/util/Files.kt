/*
 * Names the directory for imported files inside the app's private files directory.
 */
package com.github.kr328.clash.service.util

import android.content.Context
import java.io.File

fun Context.getImportedDir(): File = filesDir.resolve("imported")
