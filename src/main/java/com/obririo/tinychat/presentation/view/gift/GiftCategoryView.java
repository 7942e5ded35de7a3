/*
 * Lets a presenter show either a whole gift catalog group or a single gift category.
 */
package com.obririo.tinychat.presentation.view.gift;

import moxy.MvpView;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;

public interface GiftCategoryView extends MvpView {
    void showCategory(GiftCatalogCategoryEntity category);
    void showCatalog(GiftCatalogGroupEntity catalog);
}
