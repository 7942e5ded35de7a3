package com.obririo.tinychat.presentation.view.gift;

import moxy.viewstate.MvpViewState;
import moxy.viewstate.ViewCommand;
import moxy.viewstate.strategy.AddToEndStrategy;
import com.obririo.tinychat.dal.GiftCatalogCategoryEntity;
import com.obririo.tinychat.dal.GiftCatalogGroupEntity;

/**
 * Each call builds a command, hands it to viewCommands, and then calls every view unless
 * hasNotView() is true. Only after the views have been called does afterApply get the command.
 */
public class GiftCategoryView$$State extends MvpViewState<GiftCategoryView> implements GiftCategoryView {
    public GiftCategoryView$$State() {
    }

    @Override
    public void showCatalog(GiftCatalogGroupEntity catalog) {
        GiftCategoryView$$State.ShowCatalogCommand command = new GiftCategoryView$$State.ShowCatalogCommand(catalog);
        // beforeApply gets the command before the hasNotView() check, so it receives it even when
        // the views are skipped.
        this.viewCommands.beforeApply(command);
        if(this.hasNotView()) {
            return;
        }

        for (GiftCategoryView view: views) {
            view.showCatalog(catalog);
        }

        // Reached only after every view has been called; the early return skips it.
        this.viewCommands.afterApply(command);
    }

	@Override
	public void showCategory(GiftCatalogCategoryEntity category) {
		GiftCategoryView$$State.ShowCategoryCommand command = new GiftCategoryView$$State.ShowCategoryCommand(category);
		this.viewCommands.beforeApply(command);
		if(this.hasNotView()) {
			return;
		}

		for (GiftCategoryView view: views) {
			view.showCategory(category);
		}

		this.viewCommands.afterApply(command);
	}

	public class ShowCatalogCommand extends ViewCommand<GiftCategoryView> {
        public final GiftCatalogGroupEntity catalog;

        ShowCatalogCommand(GiftCatalogGroupEntity catalog) {
            // AddToEndStrategy appends every call, so repeated showCatalog calls are all kept in
            // order.
            super("showCatalog", AddToEndStrategy.class);
            this.catalog = catalog;
        }

        @Override
        public void apply(GiftCategoryView viewImpl) {
            viewImpl.showCatalog(this.catalog);
        }
    }

	public class ShowCategoryCommand extends ViewCommand<GiftCategoryView> {
		public final GiftCatalogCategoryEntity category;

		ShowCategoryCommand(GiftCatalogCategoryEntity category) {
			// The tag "showCategory" is separate from "showCatalog", so the two commands never
			// share a tag.
			super("showCategory", AddToEndStrategy.class);
			this.category = category;
		}

		@Override
		public void apply(GiftCategoryView viewImpl) {
			viewImpl.showCategory(this.category);
		}
	}

}
