/*
 * Checks that StorageHelper keeps string, boolean and long values apart per preference file name.
 * Values written under "one" read back as written, while the same keys under "two" give "", false
 * and 0L.
 */
package com.ralleza.androidhost.base.storage

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StorageHelperTest {

    @Test
    fun valuesAreKeptPerPreferenceFile() {
        StorageHelper.putString("one", "name", "x")
        StorageHelper.putBoolean("one", "flag", true)
        StorageHelper.putLong("one", "count", 42L)

        assertEquals("x", StorageHelper.getString("one", "name"))
        assertTrue(StorageHelper.getBoolean("one", "flag"))
        assertEquals(42L, StorageHelper.getLong("one", "count"))

        assertEquals("", StorageHelper.getString("two", "name"))
        assertFalse(StorageHelper.getBoolean("two", "flag"))
        assertEquals(0L, StorageHelper.getLong("two", "count"))
    }
}
