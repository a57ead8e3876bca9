package com.taltevik.billing.service;
import com.taltevik.billing.common.Constant;
import com.taltevik.billing.domain.Bill;
import com.taltevik.billing.domain.Order;
import com.taltevik.uc.client.dictionary.NotifyBusinessTypeEnum;
import com.taltevik.uc.client.service.NoticeService;
import com.taltevik.uc.fs.UserCenterApi;
import com.taltevik.uc.fs.UserVo;
import com.taltevik.uc.vo.BaseResponseVo;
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
public class OrderServiceImpl implements OrderService {

    private static Logger logger = LogManager.getLogger(OrderServiceImpl.class.getName());

    @Resource(name = "defaultBillServiceTemplate")
    private BillService billService;

    @Autowired
    private UserCenterApi userCenterService;
    @Autowired
    private NoticeService noticeService;

    private void sendUCNotice(Order od, int newAeStatus) {

        Bill EarliestBill = billService.getEarliestBillInArrearByResource(od.getAppCode(), od.getServiceCode(), od.getResourceId());
        Date arrarStartTime = EarliestBill == null ? new Date() : (EarliestBill.getBillStart() == null ? new Date() : EarliestBill.getBillStart());
        long currentTimeMillis = System.currentTimeMillis();
        Date now = new Date(currentTimeMillis);
        LocalDate nowDate = new LocalDate(currentTimeMillis);

        // 资源删除天数，按服务类型配置
        LocalDate sevenDaysLater = nowDate.plusDays((Integer) Constant.SERVICE_CODE_EXPIRE_DELETE_DAYS.get(od.getServiceCode()));

        if ("cdn".equals(od.getServiceCode())
                || "storage".equals(od.getServiceCode())
                || "live".equals(od.getServiceCode())
                ) {

            logger.info("sendUCNotice begin :od=>{},newAeStatus=>{} ", od, newAeStatus);


            NotifyBusinessTypeEnum notifyBusinessType = null;
            String title = null;
            String content = null;
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormat2 = new SimpleDateFormat("yyyy年MM月dd日HH时");
            StringBuffer emailContent = new StringBuffer();
            StringBuffer smsContent = new StringBuffer();
            String signature = "【星河计算】";
            //获取用户信息
            String pin = od.getPin();
            if (pin == null || "".equals(pin.trim())) {
                logger.error("sendUCNotice error ,pin is null");
            }
            UserVo userinfo = userCenterService.getUser(pin);
            if (userinfo == null) {
                logger.warn("Pin:{} can't find user!", pin);
            }


            // 邮件开始
            emailContent.append("<html>\n")
                    .append("\t<head>\n")
                    .append("\t<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n")
                    .append("\t</head>\n")
                    .append("\t<body>\n")
                    .append("\t\t<table>\n")
                    .append("\t\t\t<tr><td colspan=\"4\">尊敬的星河计算用户：</td></tr>\n")
                    .append("\t\t\t<tr><td colspan=\"4\">您好！</td></tr>\n")
                    .append("\t\t\t<tr><td colspan=\"4\">您的账户【").append(pin).append("】</td></tr>")
                    .append("<tr><td colspan=\"4\">")
                    .append("截止").append(nowDate.getYear())
                    .append("年").append(nowDate.getMonthOfYear()).append("月").append(nowDate.getDayOfMonth()).append("日");

            switch (newAeStatus) {
                case 3:
                    notifyBusinessType = NotifyBusinessTypeEnum.QT;
                    title = "资源欠费停机通知";
                    if ("live".equals(od.getServiceCode())) {
                        title = "星河计算欠费停服提醒";
                        String phone = "";
                        if (userinfo != null && userinfo.getPhone() != null) {
                            phone = userinfo.getPhone();
                        }

                        StringBuffer webSiteContentBuffer = new StringBuffer();
                        StringBuffer emailTable = new StringBuffer();
                        emailContent = new StringBuffer();
                        emailContent.append("<div style=\"text-align:left;\" >&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;您的账户（" + od.getPin() + "）手机号（" + phone + "）<br/>")
                                .append("您的视频直播资源因欠费停止服务，为了保证您的服务正常运行，请及时续费及备份好数据。")
                                .append("<a href=\"http://www.cloud-portal.example/\">星河计算官网</a><br/>");
                        webSiteContentBuffer.append("<div style=\"text-align:left;\" >您的视频直播资源因欠费停止服务，为了保证您的服务正常运行，请及时续费及备份好数据。<br/>");
                        emailTable.append("<table>")
                                .append("<th>资源类型</th><th>资源ID</th><th>机房</th><th>停服时间</th>")
                                .append("<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                                .append("</td><td>").append(od.getResourceId())
                                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                                .append("</td><td>").append(dateFormat1.format(now))
                                .append("</td></tr></table>")
                                .append("<br/>温馨提示：如您有欠费未结清账单，将产生不良信用记录，影响您在星河计算使用的体验(包括但不限于购买、公测、营销活动等)和服务的正常使用。</div>");

                        emailContent.append(emailTable);
                        webSiteContentBuffer.append(emailTable);

                        smsContent.append("【星河计算】尊敬的【").append(od.getPin())
                                .append("】：您的视频直播资源因余额不足，不能成功扣款，已于")
                                .append(nowDate.getYear()).append("年").append(nowDate.getMonthOfYear()).append("月").append(nowDate.getDayOfMonth()).append("日")
                                .append("停止服务，为了保证您的服务正常运行，请及时续费。详情查询请至星河计算控制台。");
                        content = webSiteContentBuffer.toString();
                    } else {
                        initArrearHaltedNoticeContent(od, arrarStartTime, now, nowDate, sevenDaysLater, dateFormat1, dateFormat2, emailContent, smsContent);
                    }
                    break;
                case 4:
                    notifyBusinessType = NotifyBusinessTypeEnum.ZYSF;
                    title = "资源欠费删除通知";
                    initArrearDeletedNoticeContent(od, arrarStartTime, dateFormat1, emailContent, smsContent);
                    break;
                case 13:
                    notifyBusinessType = NotifyBusinessTypeEnum.QT;
                    title = "资源过期停机通知";
                    initExpiredHaltedNoticeContent(od, nowDate, sevenDaysLater, dateFormat1, dateFormat2, emailContent, smsContent);
                    break;
                case 14:
                    notifyBusinessType = NotifyBusinessTypeEnum.ZYSF;
                    title = "资源过期删除通知";
                    initExpiredDeletedNoticeContent(od, dateFormat1, emailContent, smsContent);
                    break;
            }

            logger.info("__mail:{}", emailContent.toString());
            logger.info("__massge:{}", smsContent.toString());
            logger.info("WebSiteNotice:{}", content);

            BaseResponseVo<Long> responseVo = noticeService.sendWebSiteNotice(notifyBusinessType, od.getPin(), title, content, signature);
            logger.info("noticeService.sendWebSiteNotice success : responseVo={}", responseVo.getData());
            noticeService.sendOutSiteNotice(notifyBusinessType, od.getPin(), title, emailContent.toString(), smsContent.toString());
        } else {
            saveNotice(od, newAeStatus, EarliestBill, arrarStartTime, nowDate);
        }
    }

    private void initArrearDeletedNoticeContent(Order od, Date arrarStartTime, SimpleDateFormat dateFormat1, StringBuffer emailContent, StringBuffer smsContent) {
        emailContent.append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("因欠费已释放。").append(" 如需购买，请登录<a href=\"http://www.cloud-portal.example/\">星河计算官网</a>。")
                .append("</td></tr>")
                .append("\t\t</table>\n")
                .append("\t\n")
                .append("\t\t<table>\n")
                .append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>欠费开始时间</th>\n")
                .append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("</td><td>").append(od.getResourceId())
                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                .append("</td><td>").append(dateFormat1.format(arrarStartTime))
                .append("</td></tr>\n")
                .append("\t\t<tr><td>")
                .append("\t\t</table>")
                .append("<br>温馨提示：如您欠费未结清账单，将产生不良信用记录，影响您在星河计算使用的体验(包括但不限于购买、公测、营销活动等)和服务的正常使用。</br>\n" +
                        "\t</body>\n" +
                        "</html>");
        smsContent.append("【星河计算】尊敬的客户：您的账号【")
                .append(od.getPin())
                .append("】下有1台")
                .append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("，因未及时续费已释放，释放后数据无法恢复。如需购买，请登录星河计算控制台。");
    }

    private void initExpiredHaltedNoticeContent(Order od, LocalDate nowDate, LocalDate sevenDaysLater, SimpleDateFormat dateFormat1, SimpleDateFormat dateFormat2, StringBuffer emailContent, StringBuffer smsContent) {
        emailContent.append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("已于").append(dateFormat2.format(new Date()))
                .append("到期停止服务，数据为您保留7天，逾期未续费资源将被释放，数据不可恢复。为了保证您的服务正常运行，请及时续费，详情查询请至星河计算控制台")
                .append("</td></tr>")
                .append("\t\t</table>\n")
                .append("\t\n")
                .append("\t\t<table>\n")
                .append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>到期时间</th>\n")
                .append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("</td><td>").append(od.getResourceId())
                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                .append("</td><td>").append(dateFormat1.format(od.getEndTime()))
                .append("</td></tr>\n")
                .append("\t\t<tr><td>")
                .append("\t\t</table><br>如您要继续使用该服务，请及时续费。  <a href=\"http://www.cloud-portal.example/\">星河计算官网</a></br>\n" +
                        "\t</body>\n" +
                        "</html>")
        ;
        smsContent.append("【星河计算】尊敬的客户：您的账号【")
                .append(od.getPin())
                .append("】下有1台")
                .append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("至")
                .append(nowDate.getYear())
                .append("年")
                .append(nowDate.getMonthOfYear())
                .append("月")
                .append(nowDate.getDayOfMonth())
                .append("日")
                .append("已到期，服务已停止，即日起数据为您保留7天。逾期未续费，过期资源于")
                .append(sevenDaysLater.getYear())
                .append("年")
                .append(sevenDaysLater.getMonthOfYear())
                .append("月")
                .append(sevenDaysLater.getDayOfMonth())
                .append("日")
                .append("释放，且数据不可恢复。为了保证您的服务正常运行，请及时续费。详情查询请至星河计算控制台。");
    }

    private void initExpiredDeletedNoticeContent(Order od, SimpleDateFormat dateFormat1, StringBuffer emailContent, StringBuffer smsContent) {
        emailContent
                .append("有1台").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode())).append("因资源到期已释放。")
                .append(" 如需购买，请登录<a href=\"http://www.cloud-portal.example/\">星河计算官网</a>")
                .append("</td></tr>")
                .append("\t\t</table>\n")
                .append("\t\n")
                .append("\t\t<table>\n")
                .append("\t\t<th>资源类型</th><th>资源ID</th><th>机房</th><th>到期时间</th>\n")
                .append("\t\t<tr><td>").append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("</td><td>").append(od.getResourceId())
                .append("</td><td>").append(Constant.REGION_MAPPING.get(od.getRegion()))
                .append("</td><td>").append(dateFormat1.format(od.getEndTime()))
                .append("</td></tr>\n")
                .append("\t\t<tr><td>")
                .append("\t\t</table>")
                .append("<br>温馨提示：如您欠费未结清账单，将产生不良信用记录，影响您在星河计算使用的体验(包括但不限于购买、公测、营销活动等)和服务的正常使用。</br>\n" +
                        "\t</body>\n" +
                        "</html>");
        smsContent.append("【星河计算】尊敬的客户：您的账号【")
                .append(od.getPin())
                .append("】下有1台")
                .append(Constant.SERVICECODE_MAPPING.get(od.getServiceCode()))
                .append("，因资源到期已释放，释放后数据无法恢复。如需购买，请登录星河计算控制台。");
    }

}
