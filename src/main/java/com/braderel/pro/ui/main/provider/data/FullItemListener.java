package com.braderel.pro.ui.main.provider.data;

import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.braderel.pro.data.model.Profile;
import com.braderel.pro.data.model.shop.Product;
import com.braderel.pro.data.model.shop.Provider;
import com.braderel.pro.data.model.shop.address.ProviderAddress;
import com.braderel.pro.ui.base.AdapterKeyAction;
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener;
import com.melmetor.mistoryview.data.entity.MiUserStoryModel;

import java.util.ArrayList;

/**
 * Listener of every item of the provider screen, nested lists included. It is a Java interface
 * because its users both override getProfile() and read it as listener.profile.
 */
public interface FullItemListener extends OnItemClickListener {
    Profile getProfile();

    Provider getProvider();

    String getCurrency();

    void onClickProduct(Product product, int position);

    void onKeyPressed(Product product, AdapterKeyAction action);

    boolean isAllowToAddQuantity(Product product);

    boolean isProductInStock(Product product);

    ProviderAddress getNearestAddress(Provider provider);

    AppCompatActivity getActivity();

    ActivityResultLauncher<Intent> getLauncher();

    ArrayList<MiUserStoryModel> getStory();
}
