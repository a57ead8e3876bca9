// Stand-in for the user center's discount answer (com.taltevik.uc.vo); not the real client.
package com.taltevik.uc.vo;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * 折扣信息，discount 为百分比（80 即八折）
 */
public class DiscountInfoResVo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private BigDecimal discount;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    @Override
    public String toString() {
        return "DiscountInfoResVo{" +
                "id=" + id +
                ", discount=" + discount +
                '}';
    }
}
