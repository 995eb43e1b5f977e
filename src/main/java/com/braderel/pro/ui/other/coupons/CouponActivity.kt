/*
 * Shows the user's active coupons in a list, or a background image when there are none. The
 * presenter is created through Koin, and its init call at the end of onCreate loads the profile
 * and requests the coupons. Results come back through showActivePromo. Tapping the coupon entry
 * opens a promo code dialog for authorized users, and its update callback requests the list again.
 * Unauthorized users are sent to login with request code 2320, and a successful result replays
 * that tap.
 */
package com.braderel.pro.ui.other.coupons

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible
import com.braderel.pro.R
import com.braderel.pro.data.model.Coupon
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.promocode.PromoCodeDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.other.coupons.list.CouponsAdapter
import com.braderel.pro.ui.view.recyclerview.DividerItemDecorator
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.getDp
import kotlinx.android.synthetic.main.activity_coupons.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class CouponActivity : MvpLocalizedCompatActivity(R.layout.activity_coupons), CouponView {

    companion object {
        const val COUPON_TYPE_PRODUCT_DISCOUNT = "PRODUCT_DISCOUNT"
        const val COUPON_TYPE_ORDER_DISCOUNT = "ORDER_DISCOUNT"
        const val COUPON_TYPE_BONUS_ACCOUNT = "BONUS_TO_ACCOUNT"
    }

    /**
     * Kept so the click handler can check the current dialog before creating another one.
     */
    private var dialogPromo: PromoCodeDialog? = null

    val presenter: CouponPresenter by moxyPresenter { getKoin().get<CouponPresenter>() }

    private val adapter = CouponsAdapter()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter is attached before presenter.init(), so the first list delivered already has
        // a view to render into.
        rv_coupons.adapter = adapter
        rv_coupons.addItemDecoration(
            DividerItemDecorator(
                this,
                true,
                true,
                getDp(16),
                getDp(16),
                false
            )
        )

        initToolbar()

        tv_enter_coupon.setOnClickListener {
            // profile is lateinit and set in presenter.init(). Clicks can only arrive after
            // onCreate returns, by which point init has run.
            if (presenter.profile.authorized) {
                if (dialogPromo.isNotShowing()) {
                    // Only a successful promo code update triggers a reload. The dialog type
                    // string is passed through as is.
                    dialogPromo = PromoCodeDialog("PROMO_TYPE_COUPON", object : PromoCodeDialog.OnPromoCodeUpdatedListener {
                        override fun onPromoCodeUpdated(promoCode: String) {
                            presenter.activePromoRequest()
                        }
                    })

                    dialogPromo?.show(supportFragmentManager)
                }
            } else {
                Toast.makeText(this, getString(R.string.auth_required), Toast.LENGTH_LONG).show()
                // Request code 2320 must match the check in onActivityResult, or a login will not
                // reopen the coupon entry.
                startActivityForResult(
                    Intent(this, LoginActivity::class.java)
                        .putExtra("arg_allow_back_action", true),
                    2320
                )
            }
        }

        presenter.init()
    }

    private fun initToolbar() {
        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = getString(R.string.menu_coupons)
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Reopen the coupon entry after a successful login
        if (resultCode == Activity.RESULT_OK && requestCode == 2320) {
            tv_enter_coupon.performClick()
        }

        // Every attached fragment gets the result, whatever the request code, so an open dialog
        // still sees results it started.
        supportFragmentManager.fragments.forEach { it.onActivityResult(requestCode, resultCode, data) }
    }

    override fun showActivePromo(promoList: MutableList<Coupon>) {
        // Exactly one of the list and the background is visible. An empty list, including one left
        // empty by a failed load, shows only the background.
        rv_coupons.isVisible = promoList.isNotEmpty()
        iv_background.isVisible = promoList.isEmpty()

        adapter.submitList(promoList)
    }
}
