/*
 * Generic Room insert, update and delete for entity T; insert takes several entities and replaces
 * conflicting rows.
 */
package com.braderel.pro.data.storage.dao.base

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Update

interface BaseDao<T> {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(vararg entity: T)

    @Update
    fun update(entity: T)

    @Delete
    fun delete(entity: T)
}
