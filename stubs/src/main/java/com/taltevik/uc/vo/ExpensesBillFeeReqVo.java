// Stands in for the user center's client type ExpensesBillFeeReqVo (com.taltevik.uc is an outside system).
package com.taltevik.uc.vo;

import java.io.Serializable;

public class ExpensesBillFeeReqVo implements Serializable {
}
