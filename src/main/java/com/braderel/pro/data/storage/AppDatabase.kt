/*
 * Declares the Room database. Each class listed in entities becomes a table, and those tables and
 * the DAOs below make up the whole schema. The schema is at version 1, and with exportSchema false
 * Room writes no schema file. Room checks the schema hash when it opens an existing database file.
 * Changing any entity therefore needs a higher version, plus a migration or a destructive fallback
 * set on the builder; otherwise opening the old file fails. Fields whose types Room cannot store
 * directly go through DatabaseConverters.
 */
package com.braderel.pro.data.storage

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CartItemPromoInfo
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.ProductPhoto
import com.braderel.pro.data.model.shop.ProductRemainders
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.address.ProviderAddressPolygon
import com.braderel.pro.data.model.shop.filter.ProductProperty
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.model.shop.filter.PropertyType
import com.braderel.pro.data.model.tariff.BonusData
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.model.tenant.AppConfig
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.model.tenant.config.ScreenBlock
import com.braderel.pro.data.model.tenant.config.ScreenCity
import com.braderel.pro.data.model.tenant.config.ScreenConfig
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.storage.dao.OrderDao
import com.braderel.pro.data.storage.dao.ProfileDao
import com.braderel.pro.data.storage.dao.ShopDao
import com.braderel.pro.data.storage.dao.TenantDao
import com.braderel.pro.data.storage.dao.TripDao

/**
 * The app's local cache: orders, the profile, the shop catalogue, tenant data and trips.
 */
@Database(
    entities = [
        Order::class, Address::class, Passenger::class, OrderTimeInterval::class,
        Profile::class, PaymentType::class, Country::class,
        Specialization::class, Provider::class, ProviderAddress::class, ProviderAddressPolygon::class,
        Section::class, Product::class, ProductRemainders::class, ProductType::class, Additive::class,
        ProductPhoto::class, ProductProperty::class, PropertyType::class, Property::class,
        CartItem::class, CartItemPromoInfo::class,
        Tariff::class, CarModel::class, BonusData::class, TariffGroup::class, TariffOption::class,
        CityContact::class, City::class, AppConfig::class, Referral::class, News::class,
        ScreenConfig::class, ScreenCity::class, ScreenBlock::class,
        TripPoint::class, Trip::class
    ],
    version = 1,
    exportSchema = false
)
/**
 * Placed at database level, these converters apply to every entity and DAO here. Removing one
 * breaks compilation for each field that needs it.
 */
@TypeConverters(DatabaseConverters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Room generates the bodies of these five accessors. Each returns a DAO bound to this database
     * instance, so all queries share its connection and its transactions.
     */
    abstract fun orderDao(): OrderDao
    abstract fun profileDao(): ProfileDao
    abstract fun shopDao(): ShopDao
    abstract fun tenantDao(): TenantDao
    abstract fun tripDao(): TripDao
}
