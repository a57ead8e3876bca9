package com.taltevik.billing.service;

import com.taltevik.billing.common.Constant;
import com.taltevik.billing.common.LockSupplier;
import com.taltevik.billing.common.ZKLock;
import com.taltevik.billing.domain.ArrearNotice;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.billing.mapper.ArrearNoticeMapper;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class OrderServiceImpl implements OrderService{

	private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());
	@Autowired(required=false)
	private ArrearNoticeMapper arrearNoticeMapper;
	@Resource
	private ZKLock zkLock;

	private void initArrearHaltedNoticeContent(Order od,Date arrarStartTime,Date now,LocalDate nowDate,LocalDate sevenDaysLater,SimpleDateFormat dateFormat1,SimpleDateFormat dateFormat2,StringBuffer emailContent, StringBuffer smsContent) {
		emailContent.append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("已于").append(dateFormat2.format( new Date())).append("因欠费停止服务，数据为您保留7天，逾期未续费资源将被释放，数据不可恢复。为了保证您的服务正常运行，请及时续费。")
		.append("</td></tr>")
		.append("\t\t</table>\n")
		.append("\t\n")
		.append("\t\t<table>\n")
		.append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>停服时间</th>\n")
		.append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("</td><td>").append(od.getResourceId()).append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion())).append("</td><td>").append(dateFormat1.format(now)).append("</td></tr>\n")
		.append("\t\t<tr><td>")
		.append("\t\t</table><br>如您要继续使用该服务，请及时续费。  <a href=\"http://www.cloud.example/\">示例平台官网</a></br>\n")
		.append("\t</body>\n")
		.append("</html>");

		smsContent.append("【示例平台】尊敬的客户：您的账号【").append(od.getPin()).append("】下有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("因余额不足，不能成功扣款，已于")
		.append(nowDate.getYear()).append("年").append(nowDate.getMonthOfYear()).append("月").append(nowDate.getDayOfMonth()).append("日")
		.append("停机，即日起数据为您保留7天。逾期未续费，欠费资源于")
		.append(sevenDaysLater.getYear()).append("年").append(sevenDaysLater.getMonthOfYear()).append("月").append(sevenDaysLater.getDayOfMonth()).append("日")
		.append("释放，且数据不可恢复。为了保证您的服务正常运行，请及时续费。详情查询请至示例平台控制台。");
	}

	private void saveNotice(Order od,int newAeStatus,Bill bill,Date arrarStartTime,LocalDate nowDate) {
		//build arrear notice
		ArrearNotice arrearNotice=new ArrearNotice();
		arrearNotice.setPin(od.getPin());
		arrearNotice.setAppCode(od.getAppCode());
		arrearNotice.setServiceCode(od.getServiceCode());
		arrearNotice.setResourceId(od.getResourceId());
		arrearNotice.setRegion(od.getRegion());
		arrearNotice.setState(newAeStatus);
		arrearNotice.setStateTime(nowDate.toDate());
		arrearNotice.setBillElement(bill==null?od.getFormula():bill.getFormula()==null?od.getFormula():bill.getFormula());
		if(newAeStatus==3 || newAeStatus==4)
			arrearNotice.setArrearTime(arrarStartTime);
		arrearNotice.setExpireTime(od.getEndTime());
		arrearNotice.setOrderId(od.getId());
		arrearNotice.setBillId(bill==null?0L:bill.getId()==null?0L:bill.getId().longValue());
		arrearNotice.setIsSend(0);
		logger.info("save arrear notice order id:"+od.getId());
		arrearNoticeMapper.add(arrearNotice);
	}

	@Override
	public boolean updateExpireState(final Order od, final int op, final Order renewedOrder) {
		// expiry-state updates of one resource run under a per-resource distributed lock
		String lockPath="/taltevik_billing/lock_resource_ae_state_update_"+od.getResourceId();
		return (Boolean) zkLock.run(lockPath,"updateAeState", new LockSupplier<Boolean>(){
			
			@Override
			public Boolean get(){
				return updateExpireStateX(od,op,renewedOrder);
			}
		});
	}
}
