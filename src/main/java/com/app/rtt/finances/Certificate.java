package com.app.rtt.finances;

/**
 * A certificate of a month (number, date and sum like an act); its document is the billing
 * site's certificate PDF.
 */
public class Certificate extends Act {
}
