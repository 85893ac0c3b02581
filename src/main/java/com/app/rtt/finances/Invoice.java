package com.app.rtt.finances;

import com.google.gson.annotations.SerializedName;

/**
 * An invoice issued for a top-up. Invoices come in pages; each one keeps the page it came with
 * and the page count, so the list knows whether more can be loaded.
 */
public class Invoice extends Act {
    /**
     * 1 once the invoice is paid. Only an unpaid invoice can be deleted.
     */
    @SerializedName("paid")
    private int paid;
    private int page;
    private int pages;

    public boolean isPaid() {
        return paid == 1;
    }

    public int getPage() {
        return page;
    }

    public int getPages() {
        return pages;
    }

    /**
     * True when the invoice's page was the month's last one.
     */
    public boolean isMonthLoaded() {
        return page >= pages;
    }

    void setPage(int page, int pages) {
        this.page = page;
        this.pages = pages;
    }
}
