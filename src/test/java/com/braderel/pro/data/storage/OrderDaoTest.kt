/*
 * Checks the order DAO against an in-memory Room database that is rebuilt for each test instance
 * and closed after it. The tests show which status counts as the order being composed, which
 * counts as active, and that route addresses are read back sorted by position.
 */
package com.braderel.pro.data.storage

import androidx.room.Room
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The order table's given queries, on an in-memory database: which order is being composed, which is tracked, and route order. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OrderDaoTest {
    /**
     * Main-thread queries are allowed because the tests call the DAO directly on the test thread.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AppDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.orderDao()

    @After
    fun close() = db.close()

    @Test
    fun tempAndActiveOrdersFollowTheStatus() {
        val composing = dao.insertOrder(Order(BusinessConstants.STATUS_TEMP))
        val sent = dao.insertOrder(Order(BusinessConstants.STATUS_NEW))
        dao.insertOrder(Order(BusinessConstants.STATUS_COMPLETED))

        // Of the three orders, only the STATUS_TEMP one is returned as the temp order, and only
        // the STATUS_NEW one is listed as active.
        assertEquals(composing, dao.getTempOrder()!!.id)
        assertEquals(listOf(sent), dao.getActiveOrderList().map { it.id })

        // Once the sent order becomes STATUS_REJECTED, no order is active any more, so
        // getActiveOrder returns null.
        dao.updateOrder(dao.getOrder(sent)!!.apply { status = BusinessConstants.STATUS_REJECTED })
        assertNull(dao.getActiveOrder())
    }

    @Test
    fun routeAddressesComeInPositionOrder() {
        val orderId = dao.insertOrder(Order(BusinessConstants.STATUS_TEMP))
        // Addresses are inserted out of order (positions 2, 0, 1) so that the sorting has to come
        // from the queries.
        listOf(2 to "C", 0 to "A", 1 to "B").forEach { (position, street) ->
            dao.insertAddress(Address().apply { this.orderId = orderId; this.position = position; this.street = street })
        }
        assertEquals(listOf("A", "B", "C"), dao.getAddresses(orderId).map { it.street })
        // The first and last addresses follow position, not insertion order: A was inserted second
        // and C first.
        assertEquals("A", dao.getFirstAddress(orderId)!!.street)
        assertEquals("C", dao.getLastAddress(orderId)!!.street)
    }
}
