// Stands in for the user center's client type ExpensesRecordReqVo (com.taltevik.uc is an outside system).
package com.taltevik.uc.vo;

import java.io.Serializable;

public class ExpensesRecordReqVo implements Serializable {
}
