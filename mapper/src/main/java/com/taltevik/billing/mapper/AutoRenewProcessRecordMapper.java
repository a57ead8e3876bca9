/*
 * Inserts auto-renew process records; it declares no read operations.
 */
package com.taltevik.billing.mapper;

import com.taltevik.billing.domain.AutoRenewProcessRecord;

public interface AutoRenewProcessRecordMapper {

	int insertAutoRenewProcessRecord(AutoRenewProcessRecord autoRenewProcessRecord);
}
