// Stand-in for the Paytm PG SDK's PaytmOrder: the order parameters (ORDER_ID, MID, TXN_AMOUNT, ...)
// handed to PaytmPGService.initialize.
package com.paytm.pgsdk;

import java.util.HashMap;

public class PaytmOrder {

    private final HashMap<String, String> requestParamMap;

    public PaytmOrder(HashMap<String, String> requestParamMap) {
        this.requestParamMap = requestParamMap;
    }

    HashMap<String, String> getRequestParamMap() {
        return requestParamMap;
    }
}
