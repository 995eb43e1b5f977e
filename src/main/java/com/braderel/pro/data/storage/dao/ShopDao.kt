/*
 * Room data access for the cached shop catalogue and the cart: specializations, providers with
 * their addresses and delivery polygons, sections, products with remainders, types, additives,
 * photos and filter properties, then cart items and their promo info. Inserts use IGNORE, so
 * writing an existing row keeps the old one, and the matching updates use UPDATE OR IGNORE; cart
 * promo info alone uses REPLACE. Reads are keyed by String catalogue ids, while single-row deletes
 * take either that String id or the local Long id. Each table has a delete-all query.
 */
package com.braderel.pro.data.storage.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.RawQuery
import androidx.room.Update
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.CartItemPromoInfo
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

/**
 * Abstract rather than an interface so it can hold the delegating overload and the raw-query
 * wrapper below next to the generated methods.
 */
@Dao
abstract class ShopDao {

    //region Specializations

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertSpecialization(specialization: Specialization)

    /**
     * UPDATE OR IGNORE matched by primary key: a row whose change would break a constraint stays
     * as it was, without an error.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateSpecialization(specialization: Specialization)

    /**
     * No ORDER BY, so the list comes back in whatever order SQLite reads it.
     */
    @Query("SELECT * FROM specialization")
    abstract fun getSpecializationList(): List<Specialization>

    /**
     * Null when no row has the id; if several do, Room returns the first.
     */
    @Query("SELECT * FROM specialization WHERE specializationId = :specializationId")
    abstract fun getSpecialization(specializationId: String): Specialization?

    @Query("DELETE FROM specialization")
    abstract fun deleteSpecializationList()

    @Query("DELETE FROM specialization WHERE specializationId = :specializationId")
    abstract fun deleteSpecialization(specializationId: String)

    //endregion Specializations

    //region Providers

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProvider(provider: Provider)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProvider(provider: Provider)

    @Query("SELECT * FROM provider")
    abstract fun getProviderList(): List<Provider>

    @Query("SELECT * FROM provider WHERE providerId = :providerId")
    abstract fun getProvider(providerId: String): Provider?

    @Query("DELETE FROM provider")
    abstract fun deleteProviderList()

    @Query("DELETE FROM provider WHERE providerId = :providerId")
    abstract fun deleteProvider(providerId: String)

    //endregion Providers

    //region ProviderAddress

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProviderAddress(providerAddress: ProviderAddress)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProviderAddress(providerAddress: ProviderAddress)

    @Query("SELECT * FROM provideraddress WHERE providerId = :providerId")
    abstract fun getProviderAddressList(providerId: String): List<ProviderAddress>

    /**
     * Matches on addressId alone; the two-argument overload also requires the provider to match.
     */
    @Query("SELECT * FROM provideraddress WHERE addressId = :addressId")
    abstract fun getProviderAddress(addressId: String): ProviderAddress?

    @Query("SELECT * FROM provideraddress WHERE providerId = :providerId AND addressId = :addressId")
    abstract fun getProviderAddress(providerId: String, addressId: String): ProviderAddress?

    @Query("SELECT * FROM provideraddress WHERE addressId = :addressId")
    abstract suspend fun getProviderAddressAsync(addressId: String): ProviderAddress?

    @Query("DELETE FROM provideraddress")
    abstract fun deleteProviderAddressList()

    /**
     * Polygons stored for this address are not part of this statement;
     * deleteProviderAddressPolygon removes them by polygonId.
     */
    @Query("DELETE FROM provideraddress WHERE addressId = :addressId")
    abstract fun deleteProviderAddress(addressId: String)

    //endregion ProviderAddress

    //region ProviderAddressPolygon

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProviderAddressPolygon(providerAddress: ProviderAddressPolygon)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProviderAddressPolygon(providerAddress: ProviderAddressPolygon)

    /**
     * All polygons for one address; the one-argument getProviderAddressPolygon runs the same
     * filter but keeps only the first row.
     */
    @Query("SELECT * FROM provideraddresspolygon WHERE addressId = :addressId")
    abstract fun getProviderAddressPolygonList(addressId: String): List<ProviderAddressPolygon>

    @Query("SELECT * FROM provideraddresspolygon WHERE addressId = :addressId")
    abstract fun getProviderAddressPolygon(addressId: String): ProviderAddressPolygon?

    @Query("SELECT * FROM provideraddresspolygon WHERE polygonId = :polygonId AND addressId = :addressId")
    abstract fun getProviderAddressPolygon(polygonId: String, addressId: String): ProviderAddressPolygon?

    @Query("DELETE FROM provideraddresspolygon")
    abstract fun deleteProviderAddressPolygonList()

    /**
     * Keyed by polygonId alone, so it removes that polygon under every address that has it.
     */
    @Query("DELETE FROM provideraddresspolygon WHERE polygonId = :polygonId")
    abstract fun deleteProviderAddressPolygon(polygonId: String)

    //endregion ProviderAddressPolygon

    //region Section

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertSection(section: Section)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateSection(section: Section)

    /**
     * Higher `order` first, then position ascending; backticks are needed because order is an SQL
     * keyword. Example: sections (order 2, position 5), (order 1, position 0), (order 2, position
     * 1) come back as (2,1), (2,5), (1,0).
     */
    @Query("SELECT * FROM section WHERE providerId = :providerId ORDER BY section.`order` DESC, section.position ASC")
    abstract fun getSectionList(providerId: String): List<Section>

    @Query("SELECT * FROM section WHERE sectionId = :sectionId")
    abstract fun getSection(sectionId: String): Section?

    @Query("SELECT * FROM section WHERE name LIKE :name")
    abstract fun getSectionByName(name: String): Section?

    @Query("UPDATE section SET checked = :isChecked WHERE sectionId = :sectionId")
    abstract fun setSectionChecked(sectionId: String, isChecked: Boolean)

    @Query("DELETE FROM section")
    abstract fun deleteSectionList()

    /**
     * Two delete overloads: this one takes the String sectionId, the next the local Long id, and
     * Kotlin picks by argument type.
     */
    @Query("DELETE FROM section WHERE sectionId = :sectionId")
    abstract fun deleteSection(sectionId: String)

    @Query("DELETE FROM section WHERE id = :id")
    abstract fun deleteSection(id: Long)

    //endregion Section

    //region Product

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProduct(product: Product)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProduct(product: Product)

    /**
     * Every product of the provider across all sections, by position ascending; rows with equal
     * positions have no defined order.
     */
    @Query("SELECT * FROM product WHERE providerId = :providerId ORDER BY position ASC")
    abstract fun getProductList(providerId: String): List<Product>

    @Query("SELECT * FROM product WHERE sectionId = :sectionId AND providerId = :providerId ORDER BY position ASC")
    abstract fun getProductList(sectionId: String, providerId: String): List<Product>

    /**
     * If a productId has rows in several sections, this returns the first one; the overload taking
     * categoryId compares it with sectionId to pick a specific row.
     */
    @Query("SELECT * FROM product WHERE productId = :productId")
    abstract fun getProduct(productId: String): Product?

    @Query("SELECT * FROM product WHERE productId = :productId AND sectionId = :categoryId LIMIT 1")
    abstract fun getProduct(productId: String, categoryId: String): Product?

    @Query("UPDATE product SET count = :count WHERE productId = :productId AND providerId = :providerId")
    abstract fun setProductCount(productId: String, providerId: String, count: Int)

    @Query("DELETE FROM product")
    abstract fun deleteProductList()

    /**
     * Removes every row with this productId, in all sections.
     */
    @Query("DELETE FROM product WHERE productId = :productId")
    abstract fun deleteProduct(productId: String)

    @Query("DELETE FROM product WHERE id = :id")
    abstract fun deleteProduct(id: Long)

    //endregion Product

    //region ProductRemainders

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProductRemainders(productRemainders: ProductRemainders): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProductRemainders(productRemainders: ProductRemainders): Int

    /**
     * Sets count by the local remainders id; count is stored as text and may be null. Returns the
     * number of rows changed, 0 when the id is unknown.
     */
    @Query("UPDATE productremainders SET count = :count WHERE id = :remaindersId")
    abstract fun updateProductRemaindersCount(remaindersId: Long, count: String?): Int

    @Query("DELETE FROM productremainders")
    abstract fun deleteProductRemaindersList()

    @Query("DELETE FROM productremainders WHERE id = :id")
    abstract fun deleteProductRemainders(id: Long)

    /**
     * Null when the product has no remainders row for that address.
     */
    @Query("SELECT * FROM productremainders WHERE productId = :productId AND addressId = :addressId")
    abstract fun getProductRemainders(productId: String, addressId: String): ProductRemainders?

    /**
     * The same query as the overload above; typeId takes no part in it. Room rejects a query
     * parameter the SQL does not use, so this one delegates.
     */
    open fun getProductRemainders(productId: String, addressId: String, typeId: String): ProductRemainders? =
        getProductRemainders(productId, addressId)

    //endregion ProductRemainders

    //region ProductType

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProductType(productType: ProductType): Long

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProductType(productType: ProductType): Int

    @Query("DELETE FROM producttype")
    abstract fun deleteProductTypeList()

    @Query("DELETE FROM producttype WHERE id = :id")
    abstract fun deleteProductType(id: Long)

    /**
     * Suspend twin of getProductType(productId, typeId).
     */
    @Query("SELECT * FROM producttype WHERE productId = :productId AND typeId = :typeId")
    abstract suspend fun getProductTypeAsync(productId: String, typeId: String): ProductType?

    @Query("SELECT * FROM producttype WHERE productId = :productId")
    abstract fun getProductTypeList(productId: String): List<ProductType>

    @Query("SELECT * FROM producttype WHERE productId = :productId AND typeId = :typeId")
    abstract fun getProductType(productId: String, typeId: String): ProductType?

    @Query("SELECT * FROM producttype WHERE typeId = :typeId")
    abstract fun getProductType(typeId: String): ProductType?

    //endregion ProductType

    //region ProductAdditive

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProductAdditive(additive: Additive)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProductAdditive(additive: Additive)

    /**
     * Higher `order` first; narrows by product, section and type, while the overloads below drop
     * the type, then the section too.
     */
    @Query("SELECT * FROM productadditive WHERE productId = :productId AND sectionId = :sectionId AND typeId = :typeId ORDER BY productadditive.`order` DESC")
    abstract fun getProductAdditives(productId: String, sectionId: String, typeId: String): List<Additive>

    @Query("SELECT * FROM productadditive WHERE productId = :productId ORDER BY productadditive.`order` DESC")
    abstract fun getProductAdditives(productId: String): List<Additive>

    @Query("SELECT * FROM productadditive WHERE productId = :productId AND sectionId = :sectionId ORDER BY productadditive.`order` DESC")
    abstract fun getProductAdditives(productId: String, sectionId: String): List<Additive>

    /**
     * A row matches when its typeId equals the one asked for, or is empty and so applies to every
     * type. Example: with rows typed '' and 'B', asking for 'A' finds only the '' row, asking for
     * 'B' matches both, and with no ORDER BY Room returns whichever row SQLite reads first.
     */
    @Query("SELECT * FROM productadditive WHERE productId = :productId AND productadditive.sectionId = :sectionId AND productadditive.additiveId = :additiveId AND ((productadditive.typeId != '' AND productadditive.typeId =:typeId) OR (productadditive.typeId = ''))")
    abstract fun getProductAdditive(productId: String, sectionId: String, additiveId: String, typeId: String): Additive?

    @Query("SELECT * FROM productadditive WHERE productId = :productId AND sectionId = :sectionId AND additiveId = :additiveId")
    abstract fun getProductAdditive(productId: String, sectionId: String, additiveId: String): Additive?

    @Query("DELETE FROM productadditive")
    abstract fun deleteProductAdditiveList()

    @Query("DELETE FROM productadditive WHERE id = :id")
    abstract fun deleteProductAdditive(id: Long)

    //endregion ProductAdditive

    //region ProductImages

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProductPhoto(productPhoto: ProductPhoto)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProductPhoto(productPhoto: ProductPhoto)

    /**
     * The sectionId argument is compared with the typeId column, not with sectionId; photos come
     * back by position ascending.
     */
    @Query("SELECT * FROM productphoto WHERE productId = :productId AND typeId = :sectionId ORDER BY position ASC")
    abstract fun getProductPhotos(productId: String, sectionId: String): List<ProductPhoto>

    /**
     * Same typeId comparison as getProductPhotos, so it clears exactly the photos that query would
     * return.
     */
    @Query("DELETE FROM productphoto WHERE productId = :productId AND typeId = :sectionId")
    abstract fun deleteProductImages(productId: String, sectionId: String)

    /**
     * LIKE makes % and _ in productId or sectionId act as wildcards and ignores ASCII case, so the
     * id comparison is what pins down the row.
     */
    @Query("DELETE FROM productphoto WHERE typeId LIKE :sectionId AND productId LIKE :productId AND id = :id")
    abstract fun deleteProductImage(productId: String, sectionId: String, id: Long)

    //endregion ProductImages

    //region ProductProperty

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProductProperty(property: ProductProperty)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProductProperty(property: ProductProperty)

    /**
     * propertyId is compared with the productId column and propertyTypeId with typeId; returns
     * every match.
     */
    @Query("SELECT * FROM productproperty WHERE productId = :propertyId AND typeId = :propertyTypeId")
    abstract fun getProductProperty(propertyId: String, propertyTypeId: String): List<ProductProperty>

    @Query("SELECT * FROM productproperty")
    abstract fun getProductPropertyList(): List<ProductProperty>

    @Query("DELETE FROM productproperty")
    abstract fun deleteProductPropertyList()

    //endregion ProductProperty

    //region ProductPropertyType

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProductPropertyType(type: PropertyType)

    /**
     * Returns one row id per input, in input order, with -1 for each row ignored as a conflict.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertAll(type: List<PropertyType>): List<Long>

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProductPropertyType(type: PropertyType)

    /**
     * This runs as a raw query, so Room does not check it at compile time and propertyList keeps
     * its default.
     */
    open fun getProductPropertyTypeListWithProperty(typeId: String): List<PropertyType> =
        getPropertyTypeList(SimpleSQLiteQuery("SELECT * FROM productpropertytype WHERE productId = ?", arrayOf(typeId)))

    /**
     * Protected so that only code inside this DAO, such as getProductPropertyTypeListWithProperty,
     * passes it SQL; Room maps the result columns to PropertyType fields by name.
     */
    @RawQuery
    protected abstract fun getPropertyTypeList(query: SupportSQLiteQuery): List<PropertyType>

    @Query("SELECT * FROM productpropertytype")
    abstract fun getProductPropertyTypeList(): List<PropertyType>

    /**
     * typeId is compared with the productId column, the same column
     * getProductPropertyTypeListWithProperty filters on.
     */
    @Query("SELECT * FROM productpropertytype WHERE productId = :typeId")
    abstract fun getProductPropertyType(typeId: String): PropertyType?

    @Query("DELETE FROM productpropertytype")
    abstract fun deleteProductPropertyTypeList()

    //endregion ProductPropertyType

    //region Property

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertProperty(property: Property)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateProperty(property: Property)

    /**
     * Ordered by `order` ascending; rows with equal order have no defined sequence.
     */
    @Query("SELECT * FROM property ORDER BY `order`")
    abstract fun getPropertyList(): List<Property>

    /**
     * propertyId is compared with the typeId column, returning every row whose typeId equals it.
     */
    @Query("SELECT * FROM property WHERE typeId = :propertyId")
    abstract fun getPropertyList(propertyId: String): List<Property>

    @Query("SELECT * FROM property WHERE propertyId = :propertyId")
    abstract fun getProperty(propertyId: String): Property?

    @Query("DELETE FROM property")
    abstract fun deletePropertyList()

    //endregion Property

    //region Cart

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    abstract fun insertCartItem(cartItem: CartItem): Long

    /**
     * UPDATE OR IGNORE by primary key; the suspend version below runs the same update.
     */
    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract fun updateCartItem(cartItem: CartItem)

    @Update(onConflict = OnConflictStrategy.IGNORE)
    abstract suspend fun updateCartItemAsync(cartItem: CartItem)

    /**
     * Every cart item across all tariffs; the overloads below restrict the list to one tariff.
     */
    @Query("SELECT * FROM cart")
    abstract fun getCartList(): List<CartItem>

    @Query("SELECT * FROM cart WHERE tariffId = :tariffId")
    abstract suspend fun getCartListAsync(tariffId: String): List<CartItem>

    /**
     * Same SQL as getCartByTariff and getCartListAsync.
     */
    @Query("SELECT * FROM cart WHERE tariffId = :tariffId")
    abstract fun getCartList(tariffId: String): List<CartItem>

    @Query("DELETE FROM cart WHERE tariffId = :tariffId")
    abstract suspend fun deleteTariffCartListAsync(tariffId: String)

    /**
     * Clears one tariff's cart; items under other tariffs stay.
     */
    @Query("DELETE FROM cart WHERE tariffId = :tariffId")
    abstract fun deleteTariffCartList(tariffId: String)

    @Query("SELECT * FROM cart WHERE tariffId = :tariffId")
    abstract fun getCartByTariff(tariffId: String): List<CartItem>

    /**
     * Items for this product in every tariff and type.
     */
    @Query("SELECT * FROM cart WHERE productId = :productId")
    abstract fun getCartItem(productId: String): List<CartItem>

    /**
     * Removes items flagged free = 1; their cartpromoinfo rows are not touched by this statement.
     */
    @Query("DELETE FROM cart WHERE free = 1")
    abstract fun deletePromoFreeCartItems()

    /**
     * A product can have several rows in one tariff that differ by typeId, as the three-argument
     * getCartItem shows; this returns the first, and getCartList with the same two arguments
     * returns them all.
     */
    @Query("SELECT * FROM cart WHERE productId = :productId AND tariffId = :tariffId")
    abstract suspend fun getCartItemAsync(productId: String, tariffId: String): CartItem?

    @Query("SELECT * FROM cart WHERE productId = :productId AND tariffId = :tariffId")
    abstract fun getCartItem(productId: String, tariffId: String): CartItem?

    @Query("SELECT * FROM cart WHERE productId = :productId AND tariffId = :tariffId AND typeId = :typeId")
    abstract fun getCartItem(productId: String, tariffId: String, typeId: String): CartItem?

    @Query("SELECT * FROM cart WHERE productId = :productId AND tariffId = :tariffId")
    abstract fun getCartList(productId: String, tariffId: String): List<CartItem>

    /**
     * Returns how many rows were deleted, 0 when no item has that id.
     */
    @Query("DELETE FROM cart WHERE id = :itemId")
    abstract suspend fun deleteCartItemAsync(itemId: Long): Int

    @Query("DELETE FROM cart WHERE id = :itemId")
    abstract fun deleteCartItem(itemId: Long): Int

    /**
     * Empties the cart for every tariff; promo info is removed separately by
     * deleteCartPromoInfoList.
     */
    @Query("DELETE FROM cart")
    abstract fun deleteCartList()

    //endregion Cart


    //region Promo

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertCartPromoInfo(promoInfo: CartItemPromoInfo)

    /**
     * With REPLACE, a conflict during the update removes the conflicting row instead of failing.
     */
    @Update(onConflict = OnConflictStrategy.REPLACE)
    abstract fun updateCartPromoInfo(promoInfo: CartItemPromoInfo)

    /**
     * Looked up by cartId, a Long; the overload taking a String? reads the id column instead, so
     * the argument's type picks the lookup.
     */
    @Query("SELECT * FROM cartpromoinfo WHERE cartId = :cartId")
    abstract fun getCartPromoInfo(cartId: Long): CartItemPromoInfo?

    @Query("SELECT * FROM cartpromoinfo WHERE cartId = :cartId")
    abstract suspend fun getCartPromoInfoAsync(cartId: Long): CartItemPromoInfo?

    @Query("DELETE FROM cartpromoinfo")
    abstract fun deleteCartPromoInfoList()

    /**
     * The id argument is compared with cartId, so it removes the promo info of one cart item.
     */
    @Query("DELETE FROM cartpromoinfo WHERE cartId = :id")
    abstract fun deleteCartPromoInfo(id: Long)

    @Query("SELECT * FROM cartpromoinfo WHERE id = :promoInfoId")
    abstract fun getCartPromoInfo(promoInfoId: String?): CartItemPromoInfo?

    //endregion Promo

    //region Additional

    @Query("SELECT * FROM cart WHERE productId LIKE '%cutlery%' LIMIT 1")
    abstract fun findCutlery(): CartItem?

    //endregion Additional
}
