/*
 * Binds one item to a TransactionView. The constructor copies the item's title, price, description
 * and icon URL into the view, and the title, description and icon setters update both the item and
 * the view so the two stay in step. The other methods pass straight through to the view or its
 * dialog.
 */
package com.lorrivia.xgen.iap;

public class TransactionController {
        private Item item = null;
        private TransactionView transactionView = null;

        public TransactionController(Item item, TransactionView transactionView) {
            this.item = item;
            this.transactionView = transactionView;
            // init reads the item and writes to the view, so both must be non-null here.
            init();
        }

        private void init() {
            this.transactionView.setTitle(item.getTitle());
            // The price is used as the button text.
            this.transactionView.setIAPButtonText(item.getPrice());
            this.transactionView.setDescription(item.getDescription());
            this.transactionView.setIconUrl(item.getIconUrl());
        }

        public void closeTransactionDialog() {
            // Nothing is dismissed when the view has no dialog.
            if(transactionView.getTransctionViewDialog() != null) {
                transactionView.getTransctionViewDialog().dismiss();
            }
        }

        public void hideProgressView() {
            transactionView.hideProgressView();
        }

        public void setDescription(String description) {
            item.setDescription(description);
            transactionView.setDescription(description);
        }

        /**
         * Only the view receives the disclaimer; the item keeps no copy.
         */
        public void setDislaimer(String disclaimer) {
            transactionView.setDislaimer(disclaimer);
        }

        public void setIAPButtonStatus(IAPButton.IAPButtonStatus iapButtonStatus) {
            transactionView.setIAPButtonStatus(iapButtonStatus);
        }

        public void setIconUrl(String iconUrl) {
            item.setIconUrl(iconUrl);
            transactionView.setIconUrl(iconUrl);
        }

        public void setOnTransactionViewListener(TransactionView.OnTransactionViewListener listener) {
            transactionView.setOnTransactionViewListener(listener);
        }

        public void setTitle(String title) {
            item.setTitle(title);
            transactionView.setTitle(title);
        }

        public void showProgressView() {
            transactionView.showProgressView();
        }

        public void triggerTransactionDialog() {
            // run() is called directly rather than posted, so the dialog is shown on the calling
            // thread.
            new UIShowDialog().run();
        }

        private class UIShowDialog implements Runnable {
            @Override
            public void run() {
                transactionView.getTransctionViewDialog().show();
            }
        }

    }
