/*
 * Holds one order line as a Sugar ORM row. The row covers order and item ids, user and product
 * references, duration and quantity, purchase encryption type and key strings, an auth code,
 * purchase start and end values, an order state and three order timestamps. Unlike the other Sugar
 * ORM models here, none of its setters call save(), so changes stay in memory until the caller
 * saves the record. toJSON copies every field into a flat JSON object.
 */
package com.calveno.app.model;

import com.orm.SugarRecord;

import org.json.JSONObject;

public class OrderItem extends SugarRecord {
    /**
     * Held beside purchaseEncryptionKey; both are stored and serialised, and nothing in this class
     * chooses between them.
     */
    String purchaseEncryptionKeyV2;
    /**
     * Order item id supplied by the caller, separate from the Sugar ORM row id that getId()
     * returns.
     */
    long orderItemId;
    long orderId;
    long userId;
    int productType;
    long productId;
    /**
     * duration and qty are longs, but the full constructor takes them as int. Values above
     * Integer.MAX_VALUE can therefore only arrive through the setters.
     */
    long duration;
    long qty;
    int purchaseEncryptionType;
    String purchaseEncryptionKey;
    String purchaseAuthCode;
    /**
     * Purchase start and end are stored as given; nothing here checks that start comes before end.
     */
    long purchaseStartAt;
    long purchaseEndAt;
    /**
     * Plain int state; this class enforces no transitions or allowed values.
     */
    int orderState;
    long orderCreatedAt;
    long orderPaymentAt;
    long orderModifiedAt;

    public long getOrderItemId() {
        return orderItemId;
    }

    /**
     * Setters only assign, with no save() and no timestamp update, so orderModifiedAt changes only
     * when it is set explicitly.
     */
    public void setOrderItemId(long orderItemId) {
        this.orderItemId = orderItemId;
    }

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getProductType() {
        return productType;
    }

    public void setProductType(int productType) {
        this.productType = productType;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getQty() {
        return qty;
    }

    public void setQty(long qty) {
        this.qty = qty;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public int getPurchaseEncryptionType() {
        return purchaseEncryptionType;
    }

    public void setPurchaseEncryptionType(int purchaseEncryptionType) {
        this.purchaseEncryptionType = purchaseEncryptionType;
    }

    public String getPurchaseEncryptionKey() {
        return purchaseEncryptionKey;
    }

    public void setPurchaseEncryptionKey(String purchaseEncryptionKey) {
        this.purchaseEncryptionKey = purchaseEncryptionKey;
    }

    public String getPurchaseAuthCode() {
        return purchaseAuthCode;
    }

    public void setPurchaseAuthCode(String purchaseAuthCode) {
        this.purchaseAuthCode = purchaseAuthCode;
    }

    public long getPurchaseStartAt() {
        return purchaseStartAt;
    }

    public void setPurchaseStartAt(long purchaseStartAt) {
        this.purchaseStartAt = purchaseStartAt;
    }

    public long getPurchaseEndAt() {
        return purchaseEndAt;
    }

    public void setPurchaseEndAt(long purchaseEndAt) {
        this.purchaseEndAt = purchaseEndAt;
    }

    public int getOrderState() {
        return orderState;
    }

    public void setOrderState(int orderState) {
        this.orderState = orderState;
    }

    public long getOrderCreatedAt() {
        return orderCreatedAt;
    }

    public void setOrderCreatedAt(long orderCreatedAt) {
        this.orderCreatedAt = orderCreatedAt;
    }

    public long getOrderPaymentAt() {
        return orderPaymentAt;
    }

    public void setOrderPaymentAt(long orderPaymentAt) {
        this.orderPaymentAt = orderPaymentAt;
    }

    public long getOrderModifiedAt() {
        return orderModifiedAt;
    }

    public void setOrderModifiedAt(long orderModifiedAt) {
        this.orderModifiedAt = orderModifiedAt;
    }

    public String getPurchaseEncryptionKeyV2() {
        return purchaseEncryptionKeyV2;
    }

    public void setPurchaseEncryptionKeyV2(String purchaseEncryptionKeyV2) {
        this.purchaseEncryptionKeyV2 = purchaseEncryptionKeyV2;
    }

    /**
     * No-argument constructor, as Sugar ORM needs for loading rows; leaves strings null and
     * numbers 0.
     */
    public OrderItem() {
    }

    /**
     * Parameter order differs from field order: purchaseEncryptionKeyV2 comes right after
     * purchaseEncryptionKey. The int duration and qty widen to long without loss. The constructor
     * does not save.
     */
    public OrderItem(long orderItemId, long orderId, long userId, int productType, long productId, int duration, int qty, int purchaseEncryptionType, String purchaseEncryptionKey, String purchaseEncryptionKeyV2, String purchaseAuthCode, long purchaseStartAt, long purchaseEndAt, int orderState, long orderCreatedAt, long orderPaymentAt, long orderModifiedAt) {
        this.orderItemId = orderItemId;
        this.orderId = orderId;
        this.userId = userId;
        this.productType = productType;
        this.productId = productId;
        this.duration = duration;
        this.qty = qty;
        this.purchaseEncryptionType = purchaseEncryptionType;
        this.purchaseEncryptionKey = purchaseEncryptionKey;
        this.purchaseEncryptionKeyV2 = purchaseEncryptionKeyV2;
        this.purchaseAuthCode = purchaseAuthCode;
        this.purchaseStartAt = purchaseStartAt;
        this.purchaseEndAt = purchaseEndAt;
        this.orderState = orderState;
        this.orderCreatedAt = orderCreatedAt;
        this.orderPaymentAt = orderPaymentAt;
        this.orderModifiedAt = orderModifiedAt;
    }

    /**
     * JSONObject.put declares the checked JSONException, so each put sits in its own try. Because
     * each catch is empty, a failed key is silently left out while the others are still written.
     */
    public JSONObject toJSON(){
        JSONObject jsonObject = new JSONObject();
        try {
            // getId() is null for a record that was never saved. org.json treats a null value as
            // removing the key, so an unsaved item serialises without id.
            jsonObject.put("id", this.getId());
        } catch (Exception ex) {
        }try {
            jsonObject.put("orderItemId", this.orderItemId);
        } catch (Exception ex) {
        }try {
            jsonObject.put("orderId", this.orderId);
        } catch (Exception ex) {
        }try {
            jsonObject.put("userId", this.userId);
        } catch (Exception ex) {
        }try {
            jsonObject.put("productType", this.productType);
        } catch (Exception ex) {
        }try {
            jsonObject.put("productId", this.productId);
        } catch (Exception ex) {
        }try {
            jsonObject.put("duration", this.duration);
        } catch (Exception ex) {
        }try {
            jsonObject.put("qty", this.qty);
        } catch (Exception ex) {
        }try {
            jsonObject.put("purchaseEncryptionType", this.purchaseEncryptionType);
        } catch (Exception ex) {
        }try {
            // Key strings and the auth code are copied into the JSON unchanged, so the result
            // carries them to whatever receives it.
            jsonObject.put("purchaseEncryptionKey", this.purchaseEncryptionKey);
        } catch (Exception ex) {
        }try {
            jsonObject.put("purchaseEncryptionKeyV2", this.purchaseEncryptionKeyV2);
        } catch (Exception ex) {
        }try {
            jsonObject.put("purchaseAuthCode", this.purchaseAuthCode);
        } catch (Exception ex) {
        }try {
            jsonObject.put("purchaseStartAt", this.purchaseStartAt);
        } catch (Exception ex) {
        }try {
            jsonObject.put("purchaseEndAt", this.purchaseEndAt);
        } catch (Exception ex) {
        }try {
            jsonObject.put("orderState", this.orderState);
        } catch (Exception ex) {
        }try {
            jsonObject.put("orderCreatedAt", this.orderCreatedAt);
        } catch (Exception ex) {
        }try {
            jsonObject.put("orderPaymentAt", this.orderPaymentAt);
        } catch (Exception ex) {
        }try {
            jsonObject.put("orderModifiedAt", this.orderModifiedAt);
        } catch (Exception ex) {
        }
        return  jsonObject;
    }
}
