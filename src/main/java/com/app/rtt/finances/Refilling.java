package com.app.rtt.finances;

/**
 * One top-up of the account balance in a month, as the finance script lists it. It carries the
 * same fields as a charge: date, what it was (the way of payment), sum and currency.
 */
public class Refilling extends Payment {
}
