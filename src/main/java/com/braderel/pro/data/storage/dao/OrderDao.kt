/*
 * Room data access for locally stored orders and their addresses, passengers and time intervals.
 * An order's lifecycle lives in three flags: a draft is temp = 1, active = 0, removed = 0, a
 * placed order is active = 1, removed = 0, and clearObsoleteOrders marks every other unremoved
 * order removed = 1 rather than deleting it. Many operations exist twice, as a blocking method and
 * a suspend method with the same SQL, so callers choose by thread. Setters change one column by
 * the local Long id, except setOrderStatus, which matches the String orderId.
 */
package com.braderel.pro.data.storage.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Transaction
import androidx.room.Update
import androidx.sqlite.db.SupportSQLiteQuery
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.shop.OrderTimeInterval

@Dao
abstract class OrderDao {
    //region Insert / Update

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun insertOrderAsync(order: Order): Long

    /**
     * Returns the new row id, or -1 when the row conflicts with an existing one and is left
     * unchanged.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertOrder(order: Order): Long

    @Transaction
    open fun upsertOrder(order: Order) {
        // Inserts, and on -1 falls back to an update matched by primary key; @Transaction makes
        // the pair atomic, so no other write can slip in between the ignored insert and the
        // update.
        if (insertOrder(order) == -1L) updateOrder(order)
    }

    /**
     * Returns how many rows matched the order's primary key and were rewritten: 1, or 0 when no
     * such row exists.
     */
    @Update
    abstract suspend fun updateOrderAsync(order: Order): Int

    @Update
    abstract fun updateOrder(order: Order)

    @Delete
    abstract fun deleteOrder(order: Order)

    //endregion Insert / Update

    //region Insert / Update Details

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertPassenger(passenger: Passenger)

    @Update
    abstract fun updatePassenger(passenger: Passenger)

    @Delete
    abstract fun deletePassenger(passenger: Passenger)

    /**
     * Passengers are matched by a String orderId, while the address and time-interval rows below
     * use a Long one.
     */
    @Query("DELETE FROM passengerentity WHERE orderId = :orderId")
    abstract fun deletePassenger(orderId: String)

    /**
     * Removes only this order's addresses; the overload without an argument empties the whole
     * table.
     */
    @Query("DELETE FROM addressentity WHERE orderId = :orderId")
    abstract suspend fun deleteAddressList(orderId: Long)

    @Query("DELETE FROM addressentity")
    abstract fun deleteAddressList()

    /**
     * REPLACE deletes a conflicting row and writes the new one, whereas insertAddress below keeps
     * the old row and returns -1.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract suspend fun insertAddressAsync(address: Address)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAddress(address: Address): Long

    @Update
    abstract suspend fun updateAddress(address: Address)

    @Delete
    abstract fun deleteAddress(address: Address)

    /**
     * Runs whatever SQL the caller builds, unchecked by Room at compile time, and maps its result
     * to an Int.
     */
    @RawQuery
    abstract fun updateAddressField(query: SupportSQLiteQuery): Int

    /**
     * REPLACE overwrites any existing row with a conflicting key instead of failing, so saving an
     * interval again replaces the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertOrderTimeInterval(timeInterval: OrderTimeInterval)

    @Query("DELETE FROM ordertimeintervalentity WHERE orderId = :orderId")
    abstract fun deleteOrderTimeInterval(orderId: Long)

    @Delete
    abstract fun deleteOrderTimeInterval(timeInterval: OrderTimeInterval)

    //endregion Insert / Update Details

    //region Get

    @Query("SELECT * FROM orderentity WHERE temp = 1 AND removed = 0 AND active = 0 ORDER BY id ASC")
    abstract fun getTempOrderList(): List<Order>

    /**
     * The query can match several drafts; Room returns only the first row, which the ORDER BY
     * makes the one with the lowest id, or null when none match.
     */
    @Query("SELECT * FROM orderentity WHERE temp = 1 AND removed = 0 AND active = 0 ORDER BY id ASC")
    abstract suspend fun getTempOrderAsync(): Order?

    @Query("SELECT * FROM orderentity WHERE temp = 1 AND removed = 0 AND active = 0 ORDER BY id ASC")
    abstract fun getTempOrder(): Order?

    @Query("SELECT * FROM orderentity WHERE removed = 0 AND active = 1 ORDER BY id ASC")
    abstract fun getActiveOrderList(): List<Order>

    /**
     * Same first-row rule: the active order with the lowest id, or null when there is none.
     */
    @Query("SELECT * FROM orderentity WHERE removed = 0 AND active = 1 ORDER BY id ASC")
    abstract suspend fun getActiveOrderAsync(): Order?

    @Query("SELECT * FROM orderentity WHERE removed = 0 AND active = 1 ORDER BY id ASC")
    abstract fun getActiveOrder(): Order?

    @Query("SELECT * FROM orderentity WHERE id = :id ORDER BY id ASC")
    abstract fun getOrder(id: Long): Order?

    @Query("SELECT * FROM orderentity WHERE orderId = :orderId ORDER BY id ASC")
    abstract fun getOrderById(orderId: String): Order?

    @Query("SELECT * FROM orderentity WHERE orderId = :orderId ORDER BY id ASC")
    abstract suspend fun getOrderByIdAsync(orderId: String): Order?

    @Query("SELECT * FROM addressentity WHERE id = :addressId")
    abstract fun getAddress(addressId: Long): Address?

    @Query("SELECT * FROM addressentity WHERE orderId = :orderId ORDER BY addressId ASC")
    abstract fun getAddresses(orderId: Long): List<Address>

    @Query("SELECT * FROM addressentity WHERE orderId = :orderId ORDER BY addressId ASC")
    abstract suspend fun getAddressesAsync(orderId: Long): List<Address>

    /**
     * The address with the lowest addressId for the order, or null when it has none.
     */
    @Query("SELECT * FROM addressentity WHERE orderId = :orderId ORDER BY addressId ASC LIMIT 1")
    abstract fun getFirstAddress(orderId: Long): Address?

    @Query(
        "SELECT * FROM addressentity WHERE orderId = :orderId ORDER BY addressId ASC LIMIT 1 OFFSET :position"
    )
    /**
     * position counts from 0 in addressId order: 0 returns the same row as getFirstAddress, 2 the
     * third, and a position past the last address returns null.
     */
    abstract fun getFirstAddressWithPosition(orderId: Long, position: Int): Address?

    @Query("SELECT * FROM addressentity WHERE orderId = :orderId ORDER BY addressId ASC LIMIT 1")
    abstract suspend fun getFirstAddressAsync(orderId: Long): Address?

    @Query("SELECT * FROM addressentity WHERE orderId = :orderId ORDER BY addressId DESC LIMIT 1")
    abstract fun getLastAddress(orderId: Long): Address?

    @Query("SELECT providerAddressId FROM ordertimeintervalentity WHERE orderId = :orderId")
    abstract fun getSelectedProviderAddressId(orderId: Long): String?

    @Query("SELECT * FROM ordertimeintervalentity WHERE orderId = :id")
    abstract fun getOrderTimeInterval(id: Long): OrderTimeInterval?

    @Query("SELECT * FROM ordertimeintervalentity WHERE intervalId = :intervalId")
    abstract fun getOrderTimeInterval(intervalId: String?): OrderTimeInterval?

    @Query("SELECT * FROM passengerentity WHERE id = :id")
    abstract fun getPassenger(id: Long): Passenger?

    @Query("SELECT * FROM passengerentity WHERE orderId = :orderId")
    abstract fun getPassenger(orderId: String): Passenger?

    //endregion Get

    //region Set

    @Query("UPDATE orderentity SET deliveryCost = :cost WHERE id = :id")
    abstract fun setOrderDeliveryCost(id: Long, cost: Double)

    @Query("UPDATE orderentity SET bonus = :bonus WHERE id = :id")
    abstract fun setOrderBonus(id: Long, bonus: String)

    @Query("UPDATE orderentity SET promo = :promo WHERE id = :id")
    abstract fun setOrderPromo(id: Long, promo: String)

    @Query("UPDATE orderentity SET comment = :comment WHERE id = :id")
    abstract fun setOrderComment(id: Long, comment: String)

    @Query("UPDATE orderentity SET orderId = :orderId WHERE id = :id")
    abstract fun setOrderId(id: Long, orderId: String)

    /**
     * Writes orderId, number and type in one transaction, so a failure in any of the three updates
     * leaves none of them applied.
     */
    @Transaction
    open fun setOrderMetaData(id: Long, orderId: String, orderNumber: String, orderType: String) {
        setOrderId(id, orderId)
        setOrderNumber(id, orderNumber)
        setOrderType(id, orderType)
    }

    @Query("UPDATE orderentity SET orderNumber = :orderNumber WHERE id = :id")
    abstract fun setOrderNumber(id: Long, orderNumber: String)

    @Query("UPDATE orderentity SET type = :orderType WHERE id = :id")
    abstract fun setOrderType(id: Long, orderType: String)

    /**
     * The parameter named orderId is matched against the local id; returns the number of rows
     * changed, 0 when no order has that id.
     */
    @Query("UPDATE orderentity SET uuid = :uuid WHERE id = :orderId")
    abstract fun setOrderUUID(orderId: Long, uuid: String?): Int

    /**
     * Changes only tariffId; updateOrderTariffData below writes the tariff's name and type in the
     * same statement.
     */
    @Query("UPDATE orderentity SET tariffId = :tariffId WHERE id = :orderId")
    abstract suspend fun setOrderTariff(orderId: Long, tariffId: String?): Int

    @Query("UPDATE orderentity SET deliveryType = :deliveryType WHERE id = :id")
    abstract fun setOrderDeliveryType(id: Long, deliveryType: String?)

    /**
     * Returns how many rows took the new status; a null orderId matches none, since a comparison
     * with NULL is never true in SQL.
     */
    @Query("UPDATE orderentity SET status = :status WHERE orderId = :orderId")
    abstract fun setOrderStatus(orderId: String?, status: String?): Int

    /**
     * Updates the order's time-interval row, not the order row; returns 0 when the order has no
     * interval row yet.
     */
    @Query("UPDATE ordertimeintervalentity SET time = :time WHERE orderId = :orderId")
    abstract fun setOrderTime(orderId: Long, time: String): Int

    @Query(
        "UPDATE ordertimeintervalentity SET intervalId = :intervalId WHERE orderId = :orderId"
    )
    abstract fun setOrderTimeInterval(orderId: Long, intervalId: String?): Int

    /**
     * Stores the provider address on the order row itself, separate from the providerAddressId
     * column that getSelectedProviderAddressId reads from the interval table.
     */
    @Query("UPDATE orderentity SET providerAddressId = :addressId WHERE id = :id")
    abstract fun setOrderProviderAddress(id: Long, addressId: String?)

    @Query("UPDATE orderentity SET tariffId = :tariffId, tariffName = :tariffName, tariffType = :tariffType WHERE id = :orderId")
    abstract suspend fun updateOrderTariffData(orderId: Long, tariffId: String, tariffName: String, tariffType: String)

    //endregion Set

    @Query("UPDATE orderentity SET removed = 1 WHERE removed = 0 AND temp = 0 AND active = 0")
    abstract fun clearObsoleteOrders()
}
