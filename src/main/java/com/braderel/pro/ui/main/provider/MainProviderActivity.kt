/*
 * Runs a provider's home screen. The screen has a grid of content blocks fed by a Moxy presenter,
 * a horizontal strip of catalog section chips that follows the grid's scrolling, a side drawer
 * menu, an address field and a checkout bar. The presenter owns the lists, the cart and the
 * selected section id. Most view callbacks here end in updateScreenContent, which pushes
 * presenter.contentForShow() into the main adapter. configContent has to run first, because it
 * installs the grid layout manager, turns the server's block list into presenter.itemListOrdered
 * and, for item catalogs, attaches the scroll listeners that keep the chips in sync. Location
 * updates are requested from onStart once GPS and permissions allow, and removed in onStop. The
 * first fix goes to presenter.locationSetup; cart changes come back through updateProductList,
 * showUpdatedProduct and updateSpecificProductView.
 */
package com.braderel.pro.ui.main.provider

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.app.ActivityCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.navigation.NavigationView
import com.google.android.material.shape.CornerFamily
import com.google.android.material.shape.MaterialShapeDrawable
import com.google.android.material.textfield.TextInputLayout
import com.melmetor.mistoryview.data.entity.MelmeTorModel
import com.melmetor.mistoryview.data.entity.MiUserStoryModel
import com.braderel.pro.ClientApp
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.StoryItem
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.CategoryTitle
import com.braderel.pro.data.model.shop.News
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Section
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.search.FakeSearchButton
import com.braderel.pro.ui.base.AdapterKeyAction
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.InnerRecyclerViewHolder
import com.braderel.pro.ui.base.recyclerview.RecyclerViewInnerItemList
import com.braderel.pro.ui.base.recyclerview.ViewHolderFactory
import com.braderel.pro.ui.choose_city.ChooseCityActivity
import com.braderel.pro.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.news_read.NewsReaderDialog
import com.braderel.pro.ui.dialog.product_filter.ProductFilterDialog
import com.braderel.pro.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.provider.data.FullItemListener
import com.braderel.pro.ui.main.provider.list.holder.ProductOfferViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogProductViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderCatalogSectionLargeViewHolder
import com.braderel.pro.ui.main.provider.list.holder.ProviderItemViewHolder
import com.braderel.pro.ui.main.provider.list.holder.StoryViewHolder
import com.braderel.pro.ui.main.provider.data.ScreenBlockOrdered
import com.braderel.pro.ui.main.provider.list.holder.FavoritesButton
import com.braderel.pro.ui.main.taxi.list.NavigationAdapter
import com.braderel.pro.ui.map.MapActivity
import com.braderel.pro.ui.orders.OrdersActivity
import com.braderel.pro.ui.other.browse.BrowseActivity
import com.braderel.pro.ui.other.coupons.CouponActivity
import com.braderel.pro.ui.other.news.NewsActivity
import com.braderel.pro.ui.other.referral.ReferralActivity
import com.braderel.pro.ui.other.settings.SettingsActivity
import com.braderel.pro.ui.own_addresses.OwnAddressActivity
import com.braderel.pro.ui.payment.PaymentActivity
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.product.ProductDialogFragment
import com.braderel.pro.ui.shop.search_items.SearchProductActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.detail_order.DetailOrderActivity
import com.braderel.pro.ui.trips.TripsActivity
import com.braderel.pro.ui.view.DrawerMenuItem
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.sensor.LocationListenerMgr
import com.braderel.pro.util.sensor.LocationUtils
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.SnapOnScrollListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.dimBehind
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.onClick
import com.braderel.pro.util.ui.show as showView

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

import timber.log.Timber

/**
 * Acts as the view for the presenter and as the listener for every list holder. Both adapters
 * receive this activity, so holder clicks, key presses and data lookups such as currency, profile
 * and stock all come back to methods of this class.
 */
class MainProviderActivity : MvpLocalizedCompatActivity(R.layout.activity_main_provider),
    MainProviderView, FullItemListener, ProviderCatalogProductViewHolder.ProductCatalogListener,
    ProductOfferViewHolder.ProductCatalogListener, ProviderCatalogSectionLargeViewHolder.ProductCatalogSectionListener,
    StoryViewHolder.StoryViewListener, ProviderItemViewHolder.ProviderItemListener {

    /**
     * Moxy's delegate takes the presenter from the Koin container, and the presenter holds the
     * screen state that the methods below read and mutate.
     */
    val presenter by moxyPresenter { get<MainProviderPresenter>() }

    /**
     * Dialog and popup references are kept so that isNotShowing() checks can refuse to open a
     * second copy while one is already on screen.
     */
    var dialogFilter: ProductFilterDialog? = null
    private var dialogProduct: ProductDialogFragment? = null
    private var addressShopSelectionDialog: AddressShopSelectionDialog? = null
    private var providerPolygonDialog: ProviderPolygonInfoDialog? = null
    /**
     * Holds the single popup made by showPopup. Every code path that opens an address dialog
     * dismisses it first, and showPopup replaces it.
     */
    var popupAddress: PopupWindow? = null

    private var confirmationDialog: ConfirmationDialog? = null

    /**
     * Set once the GPS-disabled dialog has been shown. From then on
     * checkGpsDataPermissionsAvailable takes its first branch even with location off, so the
     * dialog is not shown again on every onStart. It survives recreation through
     * onSaveInstanceState and onRestoreInstanceState.
     */
    private var locationSensorRequestWasLaunch: Boolean = false
    /**
     * Guards ChooseCityActivity, so the city chooser is launched at most once per activity
     * instance from any of the location fallback paths.
     */
    private var isUserChoseCity: Boolean = false

    /**
     * Makes sure the runtime location permission is requested at most once per activity instance;
     * the answer arrives in onRequestPermissionsResult.
     */
    private var locationPermissionsWereRequested: Boolean = false
    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Last non-empty location. It stays null until the first fix or a showCurrentLocation call.
     * openAutocompleteDialog and getNearestAddress do nothing useful while it is null.
     */
    private var currentLocation: LatLng? = null

    private var newsReaderDialog: NewsReaderDialog? = null
    /**
     * True while a smooth scroll started by scrollSection(Section) is running. Further chip taps
     * are ignored until onScrollListenerOnSection sees the list go idle and clears it.
     */
    private var isProductListScrollingNow: Boolean = false
    /**
     * Time in milliseconds of the last back press that was not used to close the drawer;
     * onBackPressed compares against it for the double-press exit.
     */
    private var backPressed: Long = 0

    /**
     * onScrollListener and onScrollSnapListener follow user scrolling. During a scroll started
     * from code they are swapped out for onScrollListenerOnSection, which puts them back once
     * scrolling stops.
     */
    private var onScrollListener: RecyclerView.OnScrollListener? = null
    private var onScrollListenerOnSection: RecyclerView.OnScrollListener? = null
    private var onScrollSnapListener: SnapOnScrollListener? = null
    /**
     * One scroller instance serves both scrollSection overloads. It is set up in onCreate to bring
     * its target to the start edge of the list.
     */
    private var smoothProductScroller: RecyclerView.SmoothScroller? = null

    /**
     * Given to story holders through getLauncher. The activity result it receives is not
     * processed.
     */
    private val storyLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {

    }

    /**
     * Adapter for the section chip strip rv_top_content; it gets its items from showProductList.
     */
    private var topContentAdapter = BaseItemsAdapter(this)

    /**
     * Adapter for the main grid rv_content. Its list is always replaced as a whole from
     * presenter.contentForShow().
     */
    private var mainContentAdapter = BaseItemsAdapter(this)

    /**
     * A click on a drawer entry goes to closeDrawer, which both closes the drawer and opens the
     * screen chosen by the item id.
     */
    private val navigationAdapter = NavigationAdapter(object : NavigationAdapter.NavigationMenuListener {
        override fun onMenuItemClicked(item: DrawerMenuItem) {
            closeDrawer(item)
        }
    })

    override fun getLauncher(): ActivityResultLauncher<Intent> {
        return storyLauncher
    }

    /**
     * Converts presenter.storyList into the story viewer's model. Each StoryItem becomes one
     * MiUserStoryModel keyed by its id, with one MelmeTorModel per URL and the other fields null.
     * For example, a story with three image URLs yields one user story holding three entries.
     */
    override fun getStory(): ArrayList<MiUserStoryModel> {
        val stories = ArrayList<MiUserStoryModel>()
        for (story in presenter.storyList) {
            val storyItem = story as StoryItem
            val results = ArrayList<MelmeTorModel>()
            for (storyImage in storyItem.url) {
                results.add(MelmeTorModel(storyImage, null, null))
            }
            stories.add(MiUserStoryModel(storyItem.id, null, results))
        }
        return stories
    }

    override fun getActivity(): AppCompatActivity {
        return this
    }

    /**
     * Wiring order matters here. The presenter is initialised first, then the location client, the
     * scrollers, the click handlers and the drawer. The adapters are attached last, and the grid's
     * layout manager comes later from configContent.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        presenter.init()

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        // SNAP_TO_START makes a smooth scroll end with the target item aligned to the top or left
        // edge, not just brought into view.
        smoothProductScroller = object : LinearSmoothScroller(this) {
            override fun getVerticalSnapPreference(): Int = SNAP_TO_START
        }
        // Each time rv_content snaps to a new position, this listener moves the chip selection to
        // the section of the product just above the snapped row.
        onScrollSnapListener = SnapOnScrollListener(
            PagerSnapHelper(),
            0,
            true,
            object : SnapOnScrollListener.OnChangeListener {
                override fun onSnapped(position: Int) {
                    // Chip syncing only runs while the strip is visible and there are sections to
                    // select.
                    if (findViewById<RecyclerView>(R.id.rv_top_content)!!.visibility != View.VISIBLE) return
                    if (presenter.sectionList.isEmpty()) return

                    // Looks at the item one row above the snapped position. For example, if
                    // position 10 snaps and item 9 is a Product of section "b" while "a" is
                    // selected, chip "a" is unchecked and redrawn. The selected id then becomes
                    // "b", the strip scrolls to b's index, and chip "b" is checked and redrawn.
                    val item = mainContentAdapter.currentList.getOrNull(position - 1)
                    if(item is Product){
                        if (item.sectionId != presenter.selectedCategoryId) {
                            // Expects selectedCategoryId to match some section in sectionList,
                            // because first{} has no fallback.
                            val previousSection = presenter.sectionList.first { section ->
                                section.sectionId == presenter.selectedCategoryId
                            }
                            previousSection.isChecked = false
                            // The redraw index is computed before selectedCategoryId changes, so
                            // it still points at the chip that was just unchecked.
                            topContentAdapter.notifyItemChanged(presenter.sectionList.indexOfFirst { section ->
                                section.sectionId == presenter.selectedCategoryId
                            })
                            presenter.selectedCategoryId = item.sectionId

                            val sectionPosition = presenter.sectionList.indexOfFirst { section ->
                                section.sectionId == presenter.selectedCategoryId
                            }

                            // This is the Int overload, so it scrolls the chip strip, not the
                            // product grid.
                            scrollSection(sectionPosition)

                            presenter.sectionList.firstOrNull { section ->
                                section.sectionId == presenter.selectedCategoryId
                            }?.isChecked = true
                            topContentAdapter.notifyItemChanged(presenter.sectionList.indexOfFirst { section ->
                                section.sectionId == presenter.selectedCategoryId
                            })
                            }
                    }

                    // When the row two above the snapped one is a nested list whose first element
                    // is a Section, the strip is hidden. This covers the grid scrolling back up to
                    // the sections block.
                    val itemTwoAbove = mainContentAdapter.currentList.getOrNull(position-2)
                    if (itemTwoAbove is RecyclerViewInnerItemList) {
                        if (itemTwoAbove.itemList[0] is Section){
                            val recycler = findViewById<RecyclerView>(R.id.rv_top_content)
                            recycler.hide()
                        }
                    }
                }

        })

        // The cart bar opens the cart as the catalogue opens its screens: with the provider block (MainProviderShopCartExtras).
        findViewById<CardView>(R.id.action_button)!!.setOnClickListener(MainProviderShopClickListener(400, this))
        // The menu button only opens the drawer. Closing it is done by closeDrawer, onBackPressed
        // and the profile header click.
        findViewById<FloatingActionButton>(R.id.fab_menu)!!.onClick {
            findViewById<DrawerLayout>(R.id.drawer_layout)!!.openDrawer(GravityCompat.START)
        }
        findViewById<FloatingActionButton>(R.id.fab_filter)!!.setOnClickListener(MainProviderFilterClickListener(400, this))

        // Styles the drawer and attaches the navigation adapter before any profile data arrives
        // through handleProfile.
        setupWindow()

        // The checkout bar starts visible only when a tariff exists and its cart has items. With
        // no tariff the layout's own visibility is left as it is.
        presenter.tariffId?.let {
            findViewById<View>(R.id.bottom_container)!!.visibility =
                if (presenter.getCart(it).isNotEmpty()) View.VISIBLE else View.GONE
        }

        // Without an item animator, count updates sent through notifyItemChanged redraw in place
        // instead of cross-fading.
        findViewById<RecyclerView>(R.id.rv_content)!!.itemAnimator = null
        // Keeps up to 50 off-screen holders ready without rebinding, which helps when the grid
        // scrolls back and forth.
        findViewById<RecyclerView>(R.id.rv_content)!!.setItemViewCacheSize(50)
        findViewById<RecyclerView>(R.id.rv_content)!!.adapter = mainContentAdapter

        findViewById<RecyclerView>(R.id.rv_top_content)!!.setItemViewCacheSize(50)
        findViewById<RecyclerView>(R.id.rv_top_content)!!.adapter = topContentAdapter
        // Checking the decoration count keeps a repeated setup from stacking a second set of
        // offsets.
        if (findViewById<RecyclerView>(R.id.rv_top_content)!!.itemDecorationCount == 0)
            findViewById<RecyclerView>(R.id.rv_top_content)!!.addItemDecoration(object : RecyclerView.ItemDecoration() {

                // Only view type 101 gets offsets. The first chip gets the wide header margin on
                // the left, the last chip gets it on the right, and the others get a medium right
                // gap. All of them get the block bottom margin. With four chips, position 0 gets
                // left=header and right=medium, positions 1 and 2 get right=medium, and position 3
                // gets right=header.
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    if (position != RecyclerView.NO_POSITION) {
                        val viewType = parent.adapter?.getItemViewType(position)
                        val spaceTiny = resources.getDimensionPixelSize(R.dimen.space_small_ms)
                        val spaceSmall = resources.getDimensionPixelSize(R.dimen.space_small_s)
                        val spaceExtraSmall = resources.getDimensionPixelSize(R.dimen.space_small_xs)
                        val spaceMedium = resources.getDimensionPixelSize(R.dimen.space_small_m)
                        val spaceBigger = resources.getDimensionPixelSize(R.dimen.space_medium_s)
                        val spaceLarger = resources.getDimensionPixelSize(R.dimen.space_medium_m)
                        val spaceHeaderSection = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
                        val spaceProductMainBottom =
                            resources.getDimensionPixelSize(R.dimen.provider_screen_block_bottom_margin)

                        when (viewType) {
                            // Section item
                            101 -> {
                                if (position == 0) {
                                    outRect.left = spaceHeaderSection
                                    outRect.right = spaceMedium
                                } else {
                                    if (position == topContentAdapter.itemList.size - 1) {
                                        outRect.right = spaceHeaderSection
                                    } else {
                                        outRect.right = spaceMedium
                                    }
                                }
                                outRect.bottom = spaceProductMainBottom
                            }
                        }
                    }
                }

            })

    }

    /**
     * Does nothing until the presenter's order is initialised and has a tariff id. Otherwise it
     * opens ShopRootActivity in catalog mode for the section. The "view_type" extra is
     * "sale_items" only for that section id and null for all others, and the title is sent as both
     * screen title and badge name.
     */
    override fun openSection(sectionId: String, title: String, badgeId: String?) {
        if (!presenter.isOrderInitialized || presenter.order.tariffId.isEmpty()) return
        startActivity(
            Intent(this@MainProviderActivity, ShopRootActivity::class.java)
                .putExtra("shop_screen_type", R.id.nav_catalog)
                .putExtra("shop_screen_caller", "shop_screen_caller_provider")
                .putExtra("shop_screen_title", title)
                .putExtra("provider_id", presenter.providerId)
                .putExtra("section_id", sectionId)
                .putExtra("badge_id", badgeId)
                .putExtra("view_type",
                    if (sectionId == "sale_items") { "sale_items" }
                    else { null })
                .putExtra("badge_name", title)
        )
        // Passing 0 and 0 turns off the activity transition animation; closeDrawer and the
        // provider click do the same.
        overridePendingTransition(0, 0)
    }

    /**
     * Handles a tap on a mini-section chip. It smooth-scrolls the grid to the section's title row,
     * centres the chip in the strip and updates the selection. A tap that arrives while an earlier
     * scroll is still running is ignored.
     */
    private fun scrollSection(section: Section) {
        if (isProductListScrollingNow) return
        // Find the position of the section title in the shown content
        val targetPosition = presenter.contentForShow().indexOf(CategoryTitle(section.sectionId, section.name))

        // indexOf returns -1 when no equal CategoryTitle is shown, which is the same value as
        // NO_POSITION. The index is valid for the adapter because updateScreenContent fills the
        // adapter from the same contentForShow() list.
        if (targetPosition != RecyclerView.NO_POSITION) {
            smoothProductScroller?.targetPosition = targetPosition
            findViewById<RecyclerView>(R.id.rv_content)!!.layoutManager?.startSmoothScroll(smoothProductScroller)
            isProductListScrollingNow = true
        } else {
            Timber.e("Target position for scroll is $targetPosition")
        }

        // The strip is shown right away, because this scroll can begin while the strip is hidden
        // by the preview rule in onScrollStateChanged.
        findViewById<RecyclerView>(R.id.rv_top_content)!!.showView()

        val targetPositionTop = presenter.sectionList.indexOf(section)

        if (targetPositionTop != RecyclerView.NO_POSITION) {
            // If the strip's layout manager is not a LinearLayoutManager, the method returns here
            // and skips both the listener swap and the selection update below.
            val llm = findViewById<RecyclerView>(R.id.rv_top_content)!!.layoutManager as? LinearLayoutManager ?: return
            val view = llm.findViewByPosition(targetPositionTop)
            if (view != null) {
                val position = findViewById<RecyclerView>(R.id.rv_top_content)!!.getChildAdapterPosition(view)
                // Centres the chip by offsetting it by half the strip width minus half the chip
                // width. With a 1080 px strip and a 200 px chip, the offset is 440 px. A chip that
                // is not laid out yet is only scrolled into view, without centring.
                val offset = ((findViewById<RecyclerView>(R.id.rv_top_content)!!.width / 2) - (view.width / 2))
                llm.isSmoothScrollbarEnabled = true
                llm.scrollToPositionWithOffset(position, offset)
            } else {
                findViewById<RecyclerView>(R.id.rv_top_content)!!.scrollToPosition(targetPositionTop)
            }
        }

        // The user-scroll listeners are detached during the scroll started from code, so passing
        // rows do not move the selection back. onScrollListenerOnSection reattaches them when the
        // list goes idle.
        onScrollListener?.let { findViewById<RecyclerView>(R.id.rv_content)!!.removeOnScrollListener(it) }
        onScrollSnapListener?.let { findViewById<RecyclerView>(R.id.rv_content)!!.removeOnScrollListener(it) }
        onScrollListenerOnSection?.let { findViewById<RecyclerView>(R.id.rv_content)!!.addOnScrollListener(it) }

        // When the section changes, every section's isChecked becomes true only for the tapped
        // one. Each change is reported to the presenter, and then the whole strip is redrawn.
        if (presenter.selectedCategoryId != section.sectionId) {
            presenter.sectionList.forEach { item ->
                val isChecked = section == item
                item.isChecked = isChecked
                if (isChecked)
                    presenter.selectedCategoryId = section.sectionId
                presenter.updateSectionCheck(item)
            }
            topContentAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Opens the address autocomplete with the user's coordinates and returns at once if no
     * location is known yet. The address must be an Address, because of the cast used for the GPS
     * flag. For an Address refined as "public_place", the city is used as the label.
     */
    fun openAutocompleteDialog(address: BaseAddress) {
        val location = currentLocation ?: return
        val args = Bundle()
        args.putInt("point_num_key", 0)
        args.putString(
            "point_label",
            if (address is Address && address.refinement == "public_place") address.city else address.label
        )
        args.putStringArrayList(
            "user_coords",
            arrayListOf(
                location.latitude.toString(),
                location.longitude.toString()
            )
        )
        args.putBoolean("show_map_selection", true)
        args.putBoolean("show_current_location", true)
        args.putBoolean("point_is_gps", (address as Address).isGps)
        val dialog = AutocompleteDialog.newInstance(args)
        dialog.listener = (object : AutocompleteDialog.OnAddressSelectedListener {
            override fun onAddressSelected(address: Address, index: Int) {
                // Choosing "on the map" opens MapActivity with request code 2461 and leaves this
                // dialog open; onActivityResult handles the picked address.
                if (address.useType == "SELECT_ON_THE_MAP") {
                    startActivityForResult(
                        Intent(this@MainProviderActivity, MapActivity::class.java)
                            .putExtra("point_order_id", presenter.order.id)
                            .putExtra("selected_provider_id", presenter.providerId)
                            .putExtra("point_num_key", index),
                        2461
                    )
                } else {
                    // "CURRENT" reverse-geocodes the stored location; any other choice goes
                    // straight to the presenter with no address id. Only these two branches hide
                    // the keyboard and close the dialog.
                    if (address.useType == "CURRENT") {
                        presenter.requestReverse(location, true, true)
                    } else {
                        presenter.handleSelectedAddress(address, null, false)
                    }
                    UiUtils.hideKeyboard(this@MainProviderActivity, null)
                    dialog.dismiss()
                }
            }
        })
        dialog.show(supportFragmentManager)
    }

    /**
     * Code 2461 brings back an address picked on the map and code 2465 comes back from the city
     * chooser; other codes are ignored here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when {
            resultCode == Activity.RESULT_OK && requestCode == 2461 && data?.extras != null -> {
                val address: Address? = data.extras?.getParcelable("selected_address")

                if (address != null) {
                    // An address in another city resets everything that depends on the city. The
                    // city change is flagged, the tariff's cart is emptied, location setup reruns
                    // with the new point and the checkout bar is hidden. An address in the same
                    // city is applied with an id derived for the current delivery type.
                    if (presenter.checkIfAddressInDifferentCity(address.location)) {
                        presenter.cityIdWasChanged = true
                        presenter.tariffId?.let { tariffId ->
                            presenter.clearCart(tariffId = tariffId)
                        }
                        presenter.locationSetup(address.location, false)
                        findViewById<View>(R.id.bottom_container)!!.hide()
                    } else {
                        presenter.handleSelectedAddress(
                            address,
                            presenter.getNewAddressId(address, presenter.order.deliveryType),
                            false
                        )
                    }
                }
            }

            // The city chooser returned OK, so the paging counters are reset and the change is
            // flagged for the presenter.
            resultCode == Activity.RESULT_OK && requestCode == 2465 -> {
                setCity()
            }
        }
    }

    /**
     * When the bar is shown, its label is rebuilt as rounded cost, currency symbol and checkout
     * text, such as "250 ₽  |  " followed by the checkout string. When it is hidden, only the
     * visibility changes.
     */
    override fun updateBottomContainer(isVisible: Boolean) {
        if (isVisible) {
            presenter.tariffId?.let { tariffId ->
                val cost: String = RoundUtils.roundPrice(presenter.getSummaryCost(tariffId))
                val profile = presenter.profile
                val currency: String = BusinessUtils.getCurrencySymbol(this, profile.balanceCurrency)
                findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text = "$cost $currency  |  ${getString(R.string.checkout)}"
            }
        }
        findViewById<View>(R.id.bottom_container)!!.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Shows the provider's address and area dialog at most once per process, tracked by the
     * application-wide flag, and never while it is already showing. The provider id and
     * coordinates go into the arguments only when a location is known, so with no location the
     * dialog gets an empty bundle.
     */
    override fun showProviderAddressSelection(providerId: String) {
        if (providerPolygonDialog.isNotShowing() && !(application as ClientApp).greetingsScreenWasShown) {
            val args = Bundle().apply {
                currentLocation?.let { latLng ->
                    putString("provider_id", providerId)
                    putStringArrayList(
                        "user_coords",
                        arrayListOf(latLng.latitude.toString(), latLng.longitude.toString())
                    )
                }
            }
            providerPolygonDialog = ProviderPolygonInfoDialog.newInstance(args).also {
                it.listener = (object : ProviderPolygonInfoDialog.OnAddressSelectedListener {
                    // The address popup is dismissed before the selection is applied. A plain
                    // Address goes to handleSelectedAddress.
                    override fun onAddressSelected(address: Point, addressId: String?) {
                        popupAddress?.dismiss()
                        when (address) {
                            is Address -> {
                                presenter.handleSelectedAddress(address, addressId, false)
                            }
                            is ProviderAddress -> {
                                // An enabled pickup point is set with delivery type "pickup". The
                                // catalog is reloaded only when the presenter reports no
                                // remainders available for that address.
                                if (address.isAddressEnabled) {
                                    presenter.setAddress(
                                        address = address,
                                        deliveryType = "pickup",
                                        shouldUpdateCatalog = !presenter.checkRemaindersAvailable(address.addressId)
                                    )
                                } else {
                                    // For a disabled point, the point's own message is shown when
                                    // it is non-empty; otherwise the generic out-of-area text is
                                    // used.
                                    var text: String =
                                        getString(R.string.address_is_not_in_provider_delivery_polygon)
                                    address.disabledAddressMessage?.let { customMessage ->
                                        if (customMessage.isNotEmpty()) {
                                            text = customMessage
                                        }
                                    }
                                    showPopup(text)
                                }
                            }
                        }
                    }
                })
            }
            providerPolygonDialog?.show(supportFragmentManager)
            // The flag is stored in preferences and on the application, so the dialog is not
            // offered again.
            preferencesHelper.setPref("ADDRESS_SELECTION_WAS_SHOWN", true)
            (application as ClientApp).greetingsScreenWasShown = true

            // The dialog is seeded with the current address if there is one, and with the selected
            // address otherwise.
            if (presenter.currentAddress != null) {
                presenter.currentAddress?.let { providerPolygonDialog?.setCurrentAddress(it) }
            } else if (presenter.selectedAddress != null) {
                presenter.selectedAddress?.let { providerPolygonDialog?.setCurrentAddress(it) }
            }
        }
    }

    /**
     * Each of these list callbacks rebuilds the whole grid from the presenter's state through
     * updateScreenContent, without scrolling.
     */
    override fun showBannerList(newsList: List<News>) {
        updateScreenContent(false)
    }

    override fun showStoryList(storyList: List<StoryItem>) {
        updateScreenContent(false)
    }

    override fun showSpecializationList(specializationList: List<IHasId>) {
        updateScreenContent(false)
    }

    override fun showSectionList(sectionList: List<Section>) {
        updateScreenContent(false)
    }

    override fun showPromoSectionList(sectionList: List<IHasId>) {
        updateScreenContent(false)
    }

    /**
     * Replaces the presenter's product list with one empty-catalog placeholder. It does not
     * refresh the adapter, so the placeholder appears with the next updateScreenContent.
     */
    override fun showContentPlug() {
        presenter.productList =
            mutableListOf(
                ViewHolderFactory.ContentPlug(
                    text = getString(R.string.empty_catalog),
                    resourceId = R.drawable.list_empty
                )
            )
    }

    /**
     * Refreshes the grid first, scrolling to the top if asked, and then fills the chip strip. A
     * null or empty section list leaves the strip and the selection as they were. Otherwise the
     * first section becomes selected if none is.
     */
    override fun showProductList(sectionList: List<Section>?, products: List<IHasId>, filtered: Boolean, scrollToTop: Boolean) {
        updateScreenContent(scrollToTop)

        if (sectionList.isNullOrEmpty()) return
        topContentAdapter.setItem(sectionList)

        if (presenter.selectedCategoryId == null)
            presenter.selectedCategoryId = sectionList[0].sectionId
    }

    override fun showNewsList() {
        updateScreenContent(false)
    }

    /**
     * Code 5702 is the request made in checkGpsDataPermissionsAvailable. An empty result means the
     * request was interrupted, and nothing happens.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 5702) {
            if (grantResults.isNotEmpty()) {
                if (hasSomePermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) && LocationListenerMgr.isLocationEnabled(this)) {
                    // With the permission granted and location turned on, updates are requested on
                    // the main looper, so locationCallback runs on the UI thread.
                    fusedLocationClient?.requestLocationUpdates(
                        locationRequest,
                        locationCallback, Looper.getMainLooper()
                    )
                } else {
                    // Without usable location, the user is asked for a city once, but only when
                    // there are several cities, no current city, and the intent extras exist with
                    // "arg_do_not_require_city" false or absent. Bundle.getBoolean returns false
                    // for a missing key, while a missing extras bundle gives null, which falls to
                    // the plain setup with no location.
                    if (presenter.getCityList().size > 1) {
                        if (!isUserChoseCity) {
                            isUserChoseCity = true

                            if ((presenter.currentCity == null) && intent?.extras?.getBoolean(
                                    "arg_do_not_require_city"
                                ) == false
                            ) {
                                startActivityForResult(
                                    Intent(this, ChooseCityActivity::class.java),
                                    2465
                                )
                            } else {
                                presenter.locationSetup(null, false)
                            }
                        }
                    } else {
                        presenter.locationSetup(null, false)
                    }
                }
            }
        }
    }

    /**
     * Only resets paging and flags the city change, and only when the presenter already has a
     * current city; reloading is left to the presenter.
     */
    private fun setCity() {
        if (presenter.getCurrentCity() == null) return
        presenter.providerListPage = 1
        presenter.specializationPage = 1
        presenter.cityIdWasChanged = true
    }

    private fun setupWindow() {
        // The drawer listener added here has no overrides.
        findViewById<DrawerLayout>(R.id.drawer_layout)!!.addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {})
        findViewById<LinearLayout>(R.id.ll_contact_us_provider)!!.setOnClickListener(MainProviderCallClickListener(400, this))

        // Rounds the drawer's right-hand corners. This only works when the NavigationView
        // background is a MaterialShapeDrawable, because of the cast below.
        val radius = resources.getDimension(R.dimen.space_medium_s)
        val materialShapeDrawable = findViewById<NavigationView>(R.id.nav_view)!!.background

        (materialShapeDrawable as MaterialShapeDrawable).apply {
            shapeAppearanceModel = shapeAppearanceModel.toBuilder()
                .setTopRightCorner(CornerFamily.ROUNDED, radius)
                .setBottomRightCorner(CornerFamily.ROUNDED, radius)
                .build()
        }

        findViewById<RecyclerView>(R.id.rv_side_nav_options)!!.adapter = navigationAdapter
    }

    /**
     * The filter button is shown only when the presenter reports that filters exist.
     */
    override fun isFilterExist(filterExist: Boolean) {
        findViewById<FloatingActionButton>(R.id.fab_filter)!!.visibility =
            if (filterExist) View.VISIBLE else View.GONE
    }

    /**
     * Both the field and its layout share touchListener, so a tap anywhere on the address row
     * opens the address selection. The arrow is drawn at the field's end.
     */
    override fun showAddress(address: BaseAddress, deliveryType: String?, isGpsAddress: Boolean) {
        findViewById<TextInputLayout>(R.id.l_address)!!.setOnTouchListener(touchListener)
        findViewById<AppCompatEditText>(R.id.tv_address)!!.setOnTouchListener { view, event ->
            touchListener.onTouch(
                view,
                event
            )
        }

        findViewById<AppCompatEditText>(R.id.tv_address)!!.setCompoundDrawablesWithIntrinsicBounds(
            0,
            0,
            R.drawable.arrow_bottom,
            0
        )

        findViewById<AppCompatEditText>(R.id.tv_address)!!.setText(
            BusinessUtils.parseAddress(this, address, false, false, false, false)
        )

        // A null delivery type keeps whatever hint the field already had; unknown types fall back
        // to the generic address hint.
        if (deliveryType != null) {
            when (deliveryType) {
                "inside" -> {
                    findViewById<TextInputLayout>(R.id.l_address)!!.hint = getString(R.string.delivery_type_inside)
                }
                "pickup" -> {
                    findViewById<TextInputLayout>(R.id.l_address)!!.hint = getString(R.string.delivery_type_pickup)
                }
                "delivery" -> {
                    findViewById<TextInputLayout>(R.id.l_address)!!.hint = getString(R.string.shop_type_courier)
                }
                else -> {
                    findViewById<TextInputLayout>(R.id.l_address)!!.hint = getString(R.string.address)
                }
            }
        }

        // Keeps an open provider area dialog in step with the address just shown.
        providerPolygonDialog?.setCurrentAddress(address)
    }

    /**
     * The drawer closes first, and then the item id picks the screen. Ids with no branch only
     * close the drawer and apply the no-animation transition.
     */
    private fun closeDrawer(item: DrawerMenuItem) {
        findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
        when (item.id) {
            1 -> {
                startActivity(Intent(this, PaymentActivity::class.java))
            }
            2 -> {
                startActivity(Intent(this, OwnAddressActivity::class.java))
            }
            3 -> {
                startActivity(Intent(this, OrdersActivity::class.java))
            }
            4 -> {
                startActivity(Intent(this, TripsActivity::class.java))
            }
            5 -> {
                startActivity(Intent(this, SettingsActivity::class.java))
            }
            7 -> {
                startActivity(Intent(this, BrowseActivity::class.java).apply {
                    putExtra("type", "web_view_request_source")
                    putExtra("title", getString(R.string.menu_help))
                })
            }
            8 -> {
                startActivity(Intent(this, CouponActivity::class.java))
            }
            9 -> {
                startActivity(Intent(this, BrowseActivity::class.java).apply {
                    putExtra(
                        "type",
                        AppConstants.APP_FEEDBACK_PAGE
                    )
                })
            }
            11 -> {
                startActivity(Intent(this, ReferralActivity::class.java))
            }
            12 -> {
                // Opens the system share chooser with the app name as subject and the share text
                // followed by the store page address.
                val sharingIntent = Intent(Intent.ACTION_SEND)
                sharingIntent.type = "text/plain"
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sharingIntent.putExtra(
                    Intent.EXTRA_TEXT,
                    getString(R.string.app_share_text) + "\nhttps://play.google.com/store/apps/details?id=com.braderel.pro"
                )
                startActivity(
                    Intent.createChooser(
                        sharingIntent,
                        getString(R.string.select_application)
                    )
                )
            }
            13 -> {
                startActivity(Intent(this, NewsActivity::class.java))
            }
            14 -> {
                startActivity(Intent(this, TripsActivity::class.java).apply {
                })
            }
            // Opens favorites for the current provider and its selected pickup address.
            15 -> {
                startActivity(
                    Intent(this, ShopRootActivity::class.java)
                        .putExtra("shop_screen_type", R.id.nav_favorite)
                        .putExtra("provider_id", presenter.providerId)
                        .putExtra("address_id", presenter.order.providerAddressId)
                        .putExtra("shop_screen_title", getString(R.string.menu_favorites))
                )
            }
        }
        overridePendingTransition(0, 0)

    }

    /**
     * Shows one dismissable notice under the address field, replacing any earlier one. The window
     * is neither focusable nor closed by outside touches, so it closes through its button or
     * through the code paths that dismiss popupAddress.
     */
    override fun showPopup(text: String) {
        popupAddress?.dismiss()
        val window = PopupWindow(this)
        val view = layoutInflater.inflate(R.layout.popup_shop_address_not_supported, null)
        view.findViewById<CardView>(R.id.popup_card_view)!!.alpha = 0.9f
        view.findViewById<Button>(R.id.btn_close)!!.setOnClickListener { window.dismiss() }
        view.findViewById<TextView>(R.id.tv_text)!!.text = text
        window.apply {
            contentView = view
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            width = LinearLayout.LayoutParams.MATCH_PARENT
            isOutsideTouchable = false
            isFocusable = false
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }

        val container = findViewById<ConstraintLayout>(R.id.content_header)
        // Posting defers the display until the header is laid out, so the anchor has a position.
        // The margins are set after showAsDropDown, when the content view is attached and has
        // layout params to change.
        container.post {
            window.showAsDropDown(findViewById<AppCompatEditText>(R.id.tv_address))

            val margin = resources.getDimensionPixelSize(R.dimen.space_large_s)
            val params = window.contentView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(margin, 0, margin, 0)
            window.contentView.layoutParams = params
            window.dimBehind()
        }
        popupAddress = window
    }

    /**
     * Back closes an open drawer first. Otherwise a second press within 2000 ms of the previous
     * one sends the user to the home screen without finishing this activity, and a slower press
     * shows a toast. For example, presses at 10000 and 11500 ms trigger the exit, because 12000 >
     * 11500.
     */
    override fun onBackPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout)!!.isDrawerOpen(GravityCompat.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
        } else {
            if (backPressed + 2000 > System.currentTimeMillis()) {
                val startMain = Intent(Intent.ACTION_MAIN)
                startMain.addCategory(Intent.CATEGORY_HOME)
                startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                this.startActivity(startMain)
            } else {
                Toast.makeText(this, getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT)
                    .show()
            }
            backPressed = System.currentTimeMillis()
        }
    }

    /**
     * Builds the grid from the block list sent for the provider. Item catalogs use two columns and
     * other catalogs use three. The view types listed in the lookup span the full row, and every
     * other type takes one cell.
     */
    override fun configContent(blockList: List<Pair<String, String?>>) {
        val spanCount = if (presenter.provider?.catalogType == "items") 2 else 3
        val manager = GridLayoutManager(this@MainProviderActivity, spanCount, GridLayoutManager.VERTICAL, false)

        manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            override fun getSpanSize(position: Int): Int {
                return when (mainContentAdapter.getItemViewType(position)) {
                    102, 103 -> 1
                    105, 106, 107, 109, 115, 126, 203, 300 -> spanCount
                    else -> 1
                }
            }
        }

        findViewById<RecyclerView>(R.id.rv_content)!!.layoutManager = manager
        if (findViewById<RecyclerView>(R.id.rv_content)!!.itemDecorationCount == 0)
            findViewById<RecyclerView>(R.id.rv_content)!!.addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                    val position = parent.getChildAdapterPosition(view)
                    if (position == RecyclerView.NO_POSITION) return
                    // Full-width blocks keep their own spacing
                    if (manager.spanSizeLookup.getSpanSize(position) == spanCount) return
                    // Only single-cell items get the small gap on the left, right and bottom.
                    val space = resources.getDimensionPixelSize(R.dimen.space_small_s)
                    outRect.left = space
                    outRect.right = space
                    outRect.bottom = space
                }
            })

        // The index counts blocks, but a catalog of items uses two consecutive indices, and an
        // aggregator adds two entries that share one. For example, stories, catalog of items, news
        // gives stories 0, section 1, items 2, news 3. Unknown types still use up an index.
        // Entries are appended to presenter.itemListOrdered, which clearContentList empties.
        var index = -1
        blockList.forEach { pair ->
            index++
            when (pair.first) {
                "stories",
                "promo_sections",
                "news",
                "badge",
                "promo",
                "sale_items" -> {
                    presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = pair.first, size = pair.second))
                }
                "search" -> {
                    presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = pair.first))
                    // The search block is a placeholder item; tapping it opens
                    // SearchProductActivity through onItemClick.
                    presenter.fakeSearchButton = mutableListOf(FakeSearchButton(context = this))
                }
                "catalog" -> {
                    if (presenter.provider?.catalogType == "items") {
                        presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = "section"))
                        index++
                        presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = "items"))
                        // Only item catalogs get the scroll listeners that sync chips with the
                        // grid.
                        configCatalogContent()
                    } else {
                        presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = "section"))
                    }
                }
                "aggregator" -> {
                    presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = "specialization"))
                    presenter.itemListOrdered.add(ScreenBlockOrdered(index = index, type = "providers"))
                }
                else -> {
                    Timber.w("Skip '$pair'")
                }
            }
        }

        updateScreenContent(false)
    }

    /**
     * Replaces the whole adapter list with the presenter's current composition, and jumps to the
     * top when asked to.
     */
    override fun updateScreenContent(scrollToTop: Boolean) {
        mainContentAdapter.setItem(presenter.contentForShow())

        if (scrollToTop) {
            findViewById<RecyclerView>(R.id.rv_content)!!.scrollToPosition(0)
        }
    }

    /**
     * Creates the two user-scroll listeners and the listener used during scrolls started from
     * code, then attaches the user-scroll ones. onScrollListenerOnSection later reads the two
     * user-scroll fields with !!, so they must be set here first.
     */
    private fun configCatalogContent() {
        onScrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // While the grid is at its very top and moving, the first product entry, when it
                // is a CategoryTitle, decides the selected section. Checks are updated only when
                // the section changes, and the grid is then rebuilt.
                if (dy != 0 && presenter.productList.isNotEmpty()
                    && !findViewById<RecyclerView>(R.id.rv_content)!!.canScrollVertically(-1)) {
                    val item = presenter.productList[0]
                    if (item is CategoryTitle) {
                        val category = presenter.getSection(item.sectionId)
                        val position = presenter.sectionList.indexOf(category)

                        if (position != RecyclerView.NO_POSITION) {
                            val section = presenter.sectionList[position]
                            if (presenter.selectedCategoryId != section.sectionId) {
                                presenter.sectionList.forEach { sectionItem ->
                                    val isChecked = section == sectionItem
                                    sectionItem.isChecked = isChecked
                                    presenter.updateSectionCheck(sectionItem)
                                }
                            }
                            presenter.selectedCategoryId = section.sectionId
                            updateScreenContent(false)
                        }
                    } else {
                        Timber.w("First product category is '$item'")
                    }
                }
                // At the bottom of the list the last chip is marked checked, every other chip
                // unchecked, and the last section becomes the selected one.
                if (!findViewById<RecyclerView>(R.id.rv_content)!!.canScrollVertically(1)) {
                    // The bottom case is needed because the last section's title may never reach
                    // the top of the screen.
                    if(presenter.sectionList.size > 0){
                        val lastSection = presenter.sectionList.last()
                        presenter.sectionList.forEach { sectionItem -> sectionItem.isChecked = sectionItem == lastSection }
                        presenter.selectedCategoryId = lastSection.sectionId
                        topContentAdapter.notifyDataSetChanged()
                    }
                }
            }
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if ( presenter.sectionList.isEmpty()) return

                // The strip stays hidden until the first fully visible row is below the first
                // mini-section preview block. With the preview at index 3, row 2 hides the strip
                // and row 5 shows it. With no preview block, the limit is Int.MAX_VALUE and the
                // strip stays hidden. A NO_POSITION result leaves the visibility unchanged.
                val firstVisibleItemPosition = (findViewById<RecyclerView>(R.id.rv_content)!!.layoutManager as? GridLayoutManager)?.findFirstCompletelyVisibleItemPosition() ?: 0
                val previewIndex = mainContentAdapter.itemList.indexOfFirst {
                    it is RecyclerViewInnerItemList && it.itemList.isNotEmpty() &&
                        it.itemList[0].let { first -> first is Section && first.type == Section.SECTION_TYPE_MINI }
                }
                val previewPosition = if (previewIndex != -1) previewIndex else Int.MAX_VALUE

                if (firstVisibleItemPosition != RecyclerView.NO_POSITION) {
                    findViewById<RecyclerView>(R.id.rv_top_content)!!.visibility = if (firstVisibleItemPosition <= previewPosition) View.GONE else View.VISIBLE
                }
            }
        }
        onScrollListenerOnSection = object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // Once the scroll started by scrollSection(Section) settles, the busy flag is
                // cleared, this listener removes itself, and the snap and user-scroll listeners
                // come back.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    isProductListScrollingNow = false
                    recyclerView.removeOnScrollListener(this)
                    recyclerView.addOnScrollListener(onScrollSnapListener!!)
                    recyclerView.addOnScrollListener(onScrollListener!!)
                }
            }
        }
        onScrollListener?.let { findViewById<RecyclerView>(R.id.rv_content)!!.addOnScrollListener(it) }
        onScrollSnapListener?.let { findViewById<RecyclerView>(R.id.rv_content)!!.addOnScrollListener(it) }
    }

    /**
     * Empties the presenter lists that make up the screen, including the block order. The chained
     * refresh then rebuilds from empty state, and the adapter is cleared explicitly as well.
     */
    override fun clearContentList() {
        presenter.newsList.clear()
        presenter.productList.clear()
        presenter.sectionList.clear()
        presenter.providerList.clear()
        presenter.itemListOrdered.clear()
        presenter.promoSectionList.clear()
        presenter.specializationList.clear()
        showBannerList(listOf())
        mainContentAdapter.setItem(mutableListOf())
    }

    override fun showContactButton(showContactButton: Boolean) {
        findViewById<LinearLayout>(R.id.ll_contact_us_provider)!!.visibility = if(showContactButton) View.VISIBLE else View.GONE
    }

    override fun showProductBadgeList(badgeId: Int, products: List<Product>) {
        updateScreenContent(false)
    }

    override fun showProductSaleList(products: List<Product>) {
        updateScreenContent(false)
    }

    /**
     * Location is checked again on every start, because the user may have changed GPS or
     * permissions in settings. Cart counts are refreshed after returning from other screens.
     */
    override fun onStart() {
        super.onStart()
        checkGpsDataPermissionsAvailable()
        presenter.refreshProductSelectedCount()
    }

    /**
     * Goes ahead when location is on or the GPS dialog was already shown; otherwise it shows that
     * dialog. Going ahead resumes the presenter session, with status checking on unless the intent
     * says otherwise. It then starts updates, falls back to a city choice or city-less setup, or
     * requests the permission once.
     */
    private fun checkGpsDataPermissionsAvailable() {
        when {
            LocationListenerMgr.isLocationEnabled(this) || locationSensorRequestWasLaunch -> {
                presenter.resumeScreenSession(intent?.extras?.getBoolean("arg_checking_order_status_required", true) ?: true)

                if (hasSomePermissions(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (LocationListenerMgr.isLocationEnabled(this)) {
                        fusedLocationClient?.requestLocationUpdates(
                            locationRequest,
                            locationCallback, Looper.getMainLooper()
                        )
                    } else {
                        if (presenter.getCityList().size > 1) {
                            if (!isUserChoseCity) {
                                isUserChoseCity = true
                                startActivityForResult(
                                    Intent(this, ChooseCityActivity::class.java),
                                    2465
                                )
                            }
                        } else {
                            presenter.locationSetup(null, false)
                        }
                    }
                } else {
                    if (!locationPermissionsWereRequested) {
                        locationPermissionsWereRequested = true
                        ActivityCompat.requestPermissions(
                            this,
                            AppConstants.PERMISSION_ARRAY_LOCATION,
                            5702
                        )
                    }
                }
            }
            else ->
                showGPSDisabledAlertToUser()
        }
    }

    /**
     * An empty cart resets every top-level product row to zero. Otherwise each cart item except
     * cutlery updates its row's count. A cart product that is missing from the top-level rows,
     * including one inside a nested block, makes the presenter reload the cart list once after the
     * loop.
     */
    override fun updateProductList(tariffId: String) {
        val isCartEmpty = presenter.getCart(tariffId).isEmpty()
        val products = mainContentAdapter.itemList.filterIsInstance<Product>()

        if (isCartEmpty) {
            products.forEach { item ->
                item.count = 0
                val index = mainContentAdapter.itemList.indexOf(item)
                mainContentAdapter.notifyItemChanged(index)
            }
        } else {
            var containsData = false
            presenter.cartList.forEach { cartItem ->
                if (cartItem.productId != "cutlery") {
                    val product = presenter.getProduct(cartItem)
                    if (product == null) {
                        return@forEach
                    }
                    val index = products.indexOf(product)
                    if (index != -1) {
                        products[index].count = presenter.getProductCount(cartItem.productId)
                        mainContentAdapter.notifyItemChanged(mainContentAdapter.itemList.indexOf(product))
                    } else {
                        containsData = true
                    }
                }
            }
            if (containsData) {
                presenter.refreshCartList()
            }
        }
        updateBottomContainer(!isCartEmpty)
    }

    /**
     * Refreshes the product's counters wherever it appears, then updates the bar label and shows
     * the bar only while the tariff's cart has items.
     */
    override fun showUpdatedProduct(product: Product) {
        updateSpecificProductView(product)
        presenter.tariffId?.let { tariffId ->
            val cost: String = RoundUtils.roundPrice(presenter.getSummaryCost(tariffId))
            val currency: String = BusinessUtils.getCurrencySymbol(this, presenter.profile.balanceCurrency)
            findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text = "$cost $currency  |  ${getString(R.string.checkout)}"
            findViewById<View>(R.id.bottom_container)!!.visibility =
                if (presenter.getCart(tariffId).isNotEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Smooth-scrolls the chip strip so the chip at the given index ends at the start edge; nothing
     * happens unless the strip uses a LinearLayoutManager.
     */
    private fun scrollSection(position: Int) {
        val llm = findViewById<RecyclerView>(R.id.rv_top_content)!!.layoutManager
        if (llm != null && llm is LinearLayoutManager) {

            smoothProductScroller?.targetPosition = position
            llm.startSmoothScroll(smoothProductScroller)
        }
    }

    /**
     * High-accuracy updates every 5000 ms. Property initializers run when the activity is
     * constructed, so this and the callback exist before onStart uses them.
     */
    private val locationRequest = LocationRequest.create().apply {
        priority = LocationRequest.PRIORITY_HIGH_ACCURACY
        interval = 5000L
    }

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            // Every location in the batch is handled. Only the first usable fix calls
            // locationSetup with coordinates; later ones just update currentLocation. An empty fix
            // while nothing is known falls back to setup without coordinates, so an empty fix
            // followed by a valid one calls setup twice. If showCurrentLocation set a location
            // earlier, the first-fix setup is skipped.
            for (location in locationResult.locations) {
                if (LocationUtils.isLocationEmpty(location)) {
                    if (currentLocation == null) {
                        presenter.locationSetup(null, false)
                    }
                } else {
                    AnalyticsHelper.setUserLocation(location)
                    if (currentLocation == null) {
                        presenter.locationSetup(LatLng(location.latitude, location.longitude), true)
                    }
                    currentLocation = LatLng(location.latitude, location.longitude)
                }
            }
        }
    }

    /**
     * Shows the location-off dialog, but not while another confirmation dialog is open, because
     * both use the same field. Marking the flag first lets the next onStart go ahead even with
     * location off. Accept opens the system location settings.
     */
    fun showGPSDisabledAlertToUser() {
        if (!confirmationDialog.isNotShowing()) return
        locationSensorRequestWasLaunch = true
        confirmationDialog = ConfirmationDialog(
            message = getString(R.string.determine_current_location_question),
            listener = object : ConfirmationDialog.ConfirmActionListener {
                override fun onAccept() {
                    confirmationDialog?.dismiss()
                    startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                }
                // Declining does the same as the location-off path in
                // checkGpsDataPermissionsAvailable: it resumes the session, then asks once for a
                // city or sets up without a location.
                override fun onReject() {
                    presenter.resumeScreenSession(intent?.extras?.getBoolean("arg_checking_order_status_required", true) ?: true)
                    confirmationDialog?.dismiss()

                    if (presenter.getCityList().size > 1) {
                        if (!isUserChoseCity) {
                            isUserChoseCity = true
                            startActivityForResult(
                                Intent(this@MainProviderActivity, ChooseCityActivity::class.java),
                                2465
                            )
                        }
                    } else {
                        presenter.locationSetup(null, false)
                    }
                }
            }).apply { isCancelable = false }
        confirmationDialog?.show(supportFragmentManager)
    }

    /**
     * Opens the product card for one product at a time. presenter.tariffId must be non-null here
     * and in the listener below, because of the !! operators.
     */
    override fun onClickProduct(product: Product, position: Int) {
        val args = Bundle(5).apply {
            putString("product_id", product.productId)
            putString("product_name", product.name)
            putString("provider_id", product.providerId)
            putString("section_id", product.sectionId)
            putString("tariff_id", presenter.tariffId!!)
        }
        if (dialogProduct.isNotShowing()) {
            dialogProduct = ProductDialogFragment.createInstance(args,
                object : ProductDialogFragment.OnProductUpdatedListener {
                    // After an edit in the card, a cart left with one item while cutlery is
                    // present is cleared entirely. In every other case the presenter's cartList is
                    // replaced with a copy of the stored list. The grid counters are refreshed
                    // either way.
                    override fun onUpdatedProduct(isDeleted: Boolean, newCount: Int) {
                        val cartList = presenter.getCartList(presenter.tariffId!!)
                        when {
                            cartList.size == 1 -> {
                                when {
                                    presenter.findCutlery(presenter.tariffId!!) != null -> {
                                        presenter.clearCart(presenter.tariffId!!)
                                    }
                                    else -> {
                                        presenter.cartList = cartList.toMutableList()
                                    }
                                }
                            }
                            else -> presenter.cartList = cartList.toMutableList()
                        }
                        updateSpecificProductView(product)
                    }

                    // The checkout bar is updated only when the card closes, not after each change
                    // inside it.
                    override fun onDialogDismiss() {
                        presenter.tariffId?.let { tariffId ->
                            val cost: String = RoundUtils.roundPrice(presenter.getSummaryCost(tariffId))
                            val currency: String = BusinessUtils.getCurrencySymbol(this@MainProviderActivity, presenter.profile.balanceCurrency)
                            findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text = "$cost $currency  |  ${getString(R.string.checkout)}"
                            findViewById<View>(R.id.bottom_container)!!.visibility =
                                if (presenter.getCart(tariffId).isNotEmpty()) View.VISIBLE else View.GONE
                        }
                    }
                }
            )

            dialogProduct?.show(supportFragmentManager)
        }
    }

    /**
     * Writes the presenter's current count into every displayed copy of the product. Top-level
     * rows are redrawn through the adapter. Rows inside nested blocks are refreshed through their
     * holder when on screen, because findViewHolderForAdapterPosition returns null for off-screen
     * positions; otherwise the whole block row is redrawn.
     */
    private fun updateSpecificProductView(product: Product) {
        val count = presenter.getProductCount(product.productId)
        val products = mainContentAdapter.itemList.filterIsInstance<Product>()
        products.forEach { item ->
            if (product.productId == item.productId) {
                val index = mainContentAdapter.itemList.indexOf(product)
                if (index != RecyclerView.NO_POSITION) {
                    (mainContentAdapter.itemList[index] as Product).count = count
                    mainContentAdapter.notifyItemChanged(index)
                } else {
                    Timber.w("Can't update product '${product.name}' with index '$index'")
                }
            }
        }

        val blocks = mainContentAdapter.itemList.filterIsInstance<RecyclerViewInnerItemList>()
        blocks.forEach { item ->
            val products = item.itemList.filterIsInstance<Product>()
            products.forEach { pr ->
                if (product.productId == pr.productId) {
                    val index = item.itemList.indexOf(product)
                    if (index != RecyclerView.NO_POSITION) {
                        (item.itemList[index] as Product).count = count
                        val position = mainContentAdapter.itemList.indexOf(item)
                        val holder = findViewById<RecyclerView>(R.id.rv_content)!!.findViewHolderForAdapterPosition(position)
                        if (holder is InnerRecyclerViewHolder) {
                            holder.refreshListAction(index)
                        } else {
                            mainContentAdapter.notifyItemChanged(position)
                        }
                    } else {
                        Timber.w("Can't update product '${product.name}' with index '$index'")
                    }
                }
            }
        }
    }

    /**
     * Gives visual feedback on press and release. On release it opens the address and delivery
     * dialog, provided a tariff exists and the dialog is not already open. Returning true consumes
     * every event, so the address field never handles touches itself.
     */
    private val touchListener = View.OnTouchListener { _, event ->
        if (event?.action == MotionEvent.ACTION_DOWN) {
            UiUtils.fadeOut(findViewById(R.id.tv_address)!!, 300)
        } else if (event?.action == MotionEvent.ACTION_UP) {
            UiUtils.fadeIn(findViewById(R.id.tv_address)!!, 300)

            val tariffId = presenter.tariffId
            val summary = if (tariffId != null) presenter.getSummaryCost(tariffId) else 0.0

            if (addressShopSelectionDialog.isNotShowing() && tariffId != null) {
                popupAddress?.dismiss()
                UiUtils.hideKeyboard(this, currentFocus)
                addressShopSelectionDialog = AddressShopSelectionDialog(
                    provider = presenter.provider,
                    selectedAddress = presenter.selectedAddress,
                    currentLocation = presenter.currentAddress,
                    summaryCost = summary,
                    selectedDeliveryType = presenter.order.deliveryType,
                    isOnCheckoutScreenCalled = false,
                    listener = MainProviderAddressUpdatedListener(this, tariffId)
                )
                addressShopSelectionDialog?.show(supportFragmentManager)
            }
        }
        true
    }

    /**
     * Returns null until a location is known; otherwise asks the presenter for the provider's
     * nearest address to the user.
     */
    override fun getNearestAddress(provider: Provider): ProviderAddress? {
        val location = currentLocation ?: return null
        return presenter.getNearestAddress(
                providerId = provider.providerId,
                address = Address(location)
            )
    }

    override fun getCurrency(): String {
        return BusinessUtils.getCurrencySymbol(this, presenter.profile.balanceCurrency)
    }

    /**
     * Minus removes one unit only above a count of one. At one, it asks for confirmation before
     * deleting the cart item, and the request is dropped while another confirmation dialog is
     * open.
     */
    override fun onKeyPressed(product: Product, action: AdapterKeyAction) {
        if (action == AdapterKeyAction.KEY_PLUS) {
            presenter.updateQuantity(product, true)
        } else if (action == AdapterKeyAction.KEY_MINUS) {
            if (product.count > 1) {
                presenter.updateQuantity(product, false)
            } else {
                if (confirmationDialog.isNotShowing()) {
                    confirmationDialog = ConfirmationDialog(
                        message = getString(R.string.delete_product_from_cart),
                        listener = object : ConfirmationDialog.ConfirmActionListener {
                            override fun onAccept() {
                                presenter.deleteCartItem(product)
                                confirmationDialog?.dismiss()
                            }
                            override fun onReject() {
                                confirmationDialog?.dismiss()
                            }
                        }).apply { isCancelable = false }
                    confirmationDialog?.show(supportFragmentManager)
                }
            }
        } else if (action == AdapterKeyAction.KEY_ADD) {
            presenter.insertCartItemFromCatalog(product)
        }
    }

    override fun isAllowToAddQuantity(product: Product): Boolean {
        return presenter.isRemaindersAvailable(product)
    }

    override fun isProductInStock(product: Product): Boolean {
        return presenter.isProductInStock(product)
    }

    override fun getProfile(): Profile {
        return presenter.profile
    }

    override fun getProvider(): Provider {
        // The provider must already be loaded, because of the !!.
        return presenter.provider!!
    }

    /**
     * Routes clicks from any holder by item type. Mini sections scroll in place, and other
     * sections open their own catalog screen.
     */
    override fun onItemClick(item: IHasId) {
        when (item) {
            is News -> {
                if (newsReaderDialog.isNotShowing()) {
                    newsReaderDialog = NewsReaderDialog()
                    newsReaderDialog?.arguments = Bundle(1).apply {
                        putString("news_id", item.newsId)
                    }
                    newsReaderDialog?.show(supportFragmentManager)
                }
            }
            is Section -> {
                if (item.type != Section.SECTION_TYPE_MINI) {
                    openSection(
                        sectionId = item.sectionId,
                        title = item.name
                    )
                } else {
                    scrollSection(item)
                }
            }
            is Specialization -> {
                // Specializations behave like radio buttons that can be turned off. The previously
                // checked index is remembered, the others are unchecked, and the tapped one is
                // toggled. Tapping the active one leaves none checked, so currentId is null and
                // the provider list is unfiltered. For example, with A checked, tapping B gives
                // activeSpecialization 0 and currentId B.
                var activeSpecialization = -1
                presenter.specializationList.forEachIndexed { index, element ->
                    val specialization = element as Specialization
                    if (specialization.isChecked) {
                        activeSpecialization = index
                    }
                    if (specialization != item) {
                        specialization.isChecked = false
                    } else {
                        specialization.isChecked = !specialization.isChecked
                    }
                }
                val currentId: String? = if (item.isChecked) item.specializationId else null

                val blocks = mainContentAdapter.itemList.filterIsInstance<RecyclerViewInnerItemList>()
                blocks.forEach { block ->
                    val specializations = block.itemList.filterIsInstance<Specialization>()
                    specializations.forEach { specialization ->
                        if (item.specializationId == specialization.specializationId) {
                            val index = block.itemList.indexOf(item)
                            if (index != RecyclerView.NO_POSITION) {
                                val position = mainContentAdapter.itemList.indexOf(block)
                                val holder = findViewById<RecyclerView>(R.id.rv_content)!!.findViewHolderForAdapterPosition(position)
                                if (holder is InnerRecyclerViewHolder) {
                                    // The index from presenter.specializationList is used as a
                                    // position in the block's list, so both lists are expected to
                                    // share order. Both the old and new chips are redrawn.
                                    holder.refreshListAction(activeSpecialization)
                                    holder.refreshListAction(index)
                                } else {
                                    mainContentAdapter.notifyItemChanged(position)
                                }
                            } else {
                                Timber.w("Can't update specialization '${item.name}' with index '$index'")
                            }
                        }
                    }
                }

                // Provider paging restarts from the first page for the new filter.
                presenter.providerListPage = 1
                presenter.requestProviderInfo(currentId)
            }
            is Provider -> {
                // A provider with an item catalog opens on the catalog screen, and any other
                // provider opens on the sections screen. The provider block and a provider reload
                // are requested.
                val intent = Intent(this@MainProviderActivity, ShopRootActivity::class.java)
                    .putExtra(
                        "shop_screen_type",
                        if (item.catalogType == "items") { R.id.nav_catalog } else { R.id.nav_sections }
                    )
                    .putExtra("shop_screen_title", item.name)
                    .putExtra("shop_screen_caller", "shop_screen_caller_provider")
                    .putExtra("shop_screen_show_provider_block", true)
                    .putExtra("is_load_provider_required", true)
                    .putExtra("provider_id", item.providerId)

                startActivity(intent)
                overridePendingTransition(0, 0)
            }
            is FakeSearchButton -> {
                startActivity(Intent(this@MainProviderActivity, SearchProductActivity::class.java)
                        .putExtra("provider_id", presenter.providerId)
                        .putExtra("tariff_id", presenter.tariffId)
                )
            }
            is FavoritesButton -> {
                // Favorites need an authorized profile; otherwise the user is sent to login with
                // back navigation allowed.
                if (presenter.profile.authorized) {
                    startActivity(
                        Intent(this@MainProviderActivity, ShopRootActivity::class.java)
                            .putExtra("shop_screen_type", R.id.nav_favorite)
                            .putExtra("provider_id", presenter.providerId)
                            .putExtra("address_id", presenter.order.providerAddressId)
                            .putExtra("shop_screen_title", getString(R.string.menu_favorites))
                    )
                } else {
                    Toast.makeText(this@MainProviderActivity, getString(R.string.auth_required), Toast.LENGTH_LONG).show()
                    startActivityForResult(
                        Intent(this@MainProviderActivity, LoginActivity::class.java)
                            .putExtra("arg_allow_back_action", true),
                        2320
                    )
                }
            }
        }
    }

    /**
     * Setting the location here means that locationCallback treats later fixes as updates and does
     * not call locationSetup again.
     */
    override fun showCurrentLocation(latLng: LatLng) {
        currentLocation = latLng
    }

    /**
     * Rebuilds the drawer menu and header from the profile. Unauthorized users get a placeholder
     * avatar and a sign-in label, and the phone row is hidden.
     */
    override fun handleProfile() {
        navigationAdapter.setNavItemsData(presenter.prepareNavItems())

        val profile = presenter.profile
        GlideApp.with(this) // IMAGE
            .load(if (profile.authorized) Uri.parse(profile.photo) else R.drawable.placeholder_profile)
            .placeholder(R.drawable.placeholder_profile)
            .circleCrop()
            .into(findViewById<ImageView>(R.id.img_profile))

        if (profile.authorized) { // TEXT
            // The name is joined with its surname. When the result is empty it falls back to the
            // generic profile label; for example "Ann" with no surname shows "Ann".
            val builder = StringBuilder()

            if (profile.name.isNotEmpty()) {
                builder.append(profile.name)
            }

            if (profile.surname.isNotEmpty()) {
                builder.append(" ${profile.surname}")
            }

            findViewById<TextView>(R.id.tv_name)!!.text = builder.toString().ifEmpty { getString(R.string.profile) }
            findViewById<TextView>(R.id.tv_phone)!!.text = "+${profile.phone}"
        } else {
            findViewById<TextView>(R.id.tv_name)!!.text = getString(R.string.menu_sign_in_action)
        }

        findViewById<TextView>(R.id.tv_phone)!!.visibility = if (profile.authorized) View.VISIBLE else View.GONE

        // The listener uses the profile read in this call, so it is set again on each
        // handleProfile. Only unauthorized users are sent to login.
        findViewById<View>(R.id.header)!!.onClick {
            findViewById<DrawerLayout>(R.id.drawer_layout)?.closeDrawer(GravityCompat.START)
            if (!profile.authorized) {
                startActivityForResult(
                    Intent(this, LoginActivity::class.java)
                        .putExtra("arg_allow_back_action", true),
                    2320
                )
            }
        }
    }

    /**
     * Shop orders always open tracking. Taxi orders open tracking while their status is in the
     * executing set, and the order details screen otherwise. Other order types start nothing, but
     * the slide transition is still applied.
     */
    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String) {
        when (orderType) {
            "SHOP" -> {
                startActivity(
                    Intent(this@MainProviderActivity, TrackingActivity::class.java)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", orderId)
                        .putExtra("number", orderNumber)
                        .putExtra("type", orderType)
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", true)
                )
            }
            "TAXI" -> {
                startActivity(
                    (if (BusinessConstants.STATUSES_EXECUTING.contains(orderStatus)) { // Orders that are being executed
                        Intent(this@MainProviderActivity, TrackingActivity::class.java)
                    } else {
                        Intent(this@MainProviderActivity, DetailOrderActivity::class.java)
                            .putExtra("arg_allow_back_action", true)
                            .putExtra("arg_is_back_to_main", true)
                    })
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", orderId)
                        .putExtra("number", orderNumber)
                        .putExtra("type", "TAXI")
                )
            }
        }
        overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the GPS-dialog flag so a recreated activity does not show the dialog again.
        outState.putBoolean("FLAG_INSTANCE_STATE_LOCATION_SENSOR_LAUNCH", locationSensorRequestWasLaunch)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        locationSensorRequestWasLaunch = savedInstanceState.getBoolean("FLAG_INSTANCE_STATE_LOCATION_SENSOR_LAUNCH")
    }

    override fun showSnackbar(message: String) {
        UiUtils.showSnackBar(message, this)
    }

    /**
     * Stops location updates whenever the screen is no longer visible; onStart requests them
     * again.
     */
    override fun onStop() {
        super.onStop()
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

}
