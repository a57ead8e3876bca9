/*
 * Inserts EbsBill records and reads a BigDecimal total amount keyed by a long bid.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.EbsBill;

import java.math.BigDecimal;

import org.springframework.stereotype.Repository;

@Repository
public interface EbsBillMapper {
	
	public long add(EbsBill ebsBill);
	public BigDecimal getTotalAmount(long bid);

}
