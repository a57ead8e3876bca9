/*
 * Extends OrderProtocol with a formula map string, a network operator given both as text and as an
 * int, and a region. Its toString describes only the inherited order fields, reading them through
 * the superclass getters.
 */
package com.taltevik.billing.fs;

import java.io.Serializable;

public class BatchOrderProtocol extends OrderProtocol implements Serializable {

    private String formulaMapStr;

    private String networkOperatorStr;

    private int networkOperator;

    private String region;

    public String getFormulaMapStr() {
        return formulaMapStr;
    }

    public void setFormulaMapStr(String formulaMapStr) {
        this.formulaMapStr = formulaMapStr;
    }

    public String getNetworkOperatorStr() {
        return networkOperatorStr;
    }

    public void setNetworkOperatorStr(String networkOperatorStr) {
        this.networkOperatorStr = networkOperatorStr;
    }

    public int getNetworkOperator() {
        return networkOperator;
    }

    public void setNetworkOperator(int networkOperator) {
        this.networkOperator = networkOperator;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    @Override
    public String toString() {
        // The output starts with the OrderProtocol label and never includes formulaMapStr,
        // networkOperatorStr, networkOperator or region.
        StringBuilder sb = new StringBuilder("OrderProtocol{");
        sb.append("guid='").append(super.getGuid()).append('\'');
        sb.append(", resourceId='").append(super.getResourceId()).append('\'');
        sb.append(", pin='").append(super.getPin()).append('\'');
        sb.append(", appCode='").append(super.getAppCode()).append('\'');
        sb.append(", serviceCode='").append(super.getServiceCode()).append('\'');
        sb.append(", command='").append(super.getCommand()).append('\'');
        // Requires a non-null time, since getTime is called on the returned value; a null time
        // makes toString throw NullPointerException.
        sb.append(", time=").append(super.getTime().getTime());
        // A null formula list prints formula=NULL. Otherwise each entry is followed by a
        // semicolon, so two entries A and B print as formulas=[A;B;].
        if (super.getFormula() == null){
            sb.append(", formula=NULL");
        } else {
            sb.append(", formulas=[");
            for (int i = 0; i < super.getFormula().size(); i++){
                sb.append(super.getFormula().get(i).toString()).append(";");
            }
            sb.append("]");
        }
        sb.append(", orderType=").append(super.getOrderType());
        // Null coupons print as an empty pair of quotes rather than as null.
        sb.append(", coupons='").append(super.getCoupons() == null ? "" : super.getCoupons().toString()).append('\'');
        sb.append(", discountId=").append(super.getDiscountId()).append(", discountValue=").append(super.getDiscountValue()).append(" ");
        sb.append('}');
        return sb.toString();
    }
}
