/*
 * Turns a billing state change for one resource into a single queue message, choosing the body
 * format and consumer attribute by service code. manageResource checks its inputs, builds a
 * Message whose app and topic come from injected properties, fills a JSON body in one branch, then
 * hands it to JMQService.send. Storage and cdn map the 0–4 action to an operation type 1–3. Ddos
 * and live accept only some actions and otherwise return without sending. Every other service code
 * gets a status name plus a one-element resource list, and send failures surface as
 * RuntimeException.
 */
package com.taltevik.billing.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jd.jmq.common.exception.JMQException;
import com.jd.jmq.common.message.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 资源管理服务
 */
@Service
public class ResourceServiceImpl implements ResourceService{
    private static Logger logger = LogManager.getLogger(ResourceServiceImpl.class.getName());

    /**
     * Sends the finished message; its checked JMQException is wrapped further down.
     */
    @Resource
    private JMQService jmqService;

    /**
     * Application name stamped on every message, read from the prop.jmq.app property.
     */
    @Value("${prop.jmq.app}")
    private String appName;

    /**
     * Topic every message goes to, whatever the service code, read from the prop.jmq.topic
     * property.
     */
    @Value("${prop.jmq.topic}")
    private String topicName;

    @Override
    public void manageResource(String pin, String serviceCode, String resourceId, String region, int action) {
        // The arguments are passed as one Object array, which fills the five placeholders in
        // order.
        logger.info("manageResource - begin, pin:{}, serviceCode:{}, resourceId:{}, region:{}, action:{}",new Object[]{pin, serviceCode, resourceId, region, action});

        // A missing pin, service code or resource id only logs and returns, so the caller gets no
        // exception and no message is sent; region is not checked here.
        if(StringUtils.isEmpty(pin) || StringUtils.isEmpty(serviceCode) || StringUtils.isEmpty(resourceId)){
            logger.error("manageResource - error, pin:{}, serviceCode:{}, resourceId:{} can not be empty!",new Object[]{pin, serviceCode, resourceId});
            return;
        }
        logger.info("send Resource State JMQ message start;pin:{}, serviceCode:{}, resourceId:{},action:{}",new Object[]{pin, serviceCode, resourceId,action});
        //发送通知消息
        Message message = new Message();

        JSONObject param = new JSONObject();
        // Storage maps the region code to a location name and the action to optType; both must
        // resolve or the call throws before anything is sent.
        if("storage".equals(serviceCode)) {
                // Stays null for any region other than gz, hb or hd, which makes the region check
                // below throw.
                String actualRegion = null;
                if("gz".equals(region)) {
                    actualRegion = "guangzhou";
                }else if("hb".equals(region)) {
                    actualRegion = "beijing" ;
                }else if("hd".equals(region)) {
                    actualRegion = "suqian" ;
                 }
                // Actions pair by effect: 0 gives 1, 1 and 3 give 2, 2 and 4 give 3; for example
                // action 4 yields opType 3.
                int opType = 0;
                if (action == 0) {
                    opType  = 1 ;
                }else if (action == 1 || action == 3) {
                    opType  = 2 ;
                }else if (action == 2 || action == 4) {
                    opType  = 3;
                }
                // opType can only be 0 to 3 here, so this fires just when action fell outside 0–4
                // and opType stayed 0.
                if(opType <= 0 || opType > 3) {
                    logger.error("pin:{}, serviceCode:{}, resourceId:{} Error opType:{}!",new Object[]{pin, serviceCode, resourceId,opType});
                    throw new RuntimeException("Error opType:" + opType);
                }
                if(StringUtils.isEmpty(actualRegion)) {
                    logger.error("pin:{}, serviceCode:{}, resourceId:{} can not be empty!",new Object[]{pin, serviceCode, resourceId});
                    throw new RuntimeException("Error regin:" + region);
                }

                // The storage body carries pin, location and optType, but not the resource id.
                param.put("pin", pin);
                param.put("location", actualRegion);
                param.put("optType", opType);
                message.setApp(appName);
                message.setTopic(topicName);
                message.setText(param.toJSONString());
                message.setAttribute("MIDDLE_LAYER_CONSUMER","taltevik-storage");
        } else if("cdn".equals(serviceCode)) {
            // Same action mapping as the storage branch; cdn ignores region and sends only pin and
            // optType.
            int opType = 0;
            if (action == 0) {
                opType  = 1 ;
            }else if (action == 1 || action == 3) {
                opType  = 2 ;
            }else if (action == 2 || action == 4) {
                opType  = 3;
            }
            if(opType <= 0 || opType > 3) {
                logger.error("pin:{}, serviceCode:{}, resourceId:{} Error opType:{}!",new Object[]{pin, serviceCode, resourceId,opType});
                throw new RuntimeException("Error opType:" + opType);
            }

            message.setAttribute("MIDDLE_LAYER_CONSUMER","taltevik-cdn");
            message.setApp(appName);
            message.setTopic(topicName);
            param.put("pin", pin);
            param.put("optType", opType);
            message.setText(param.toJSONString());
        }else if("ddos".equals(serviceCode)) {
                // Ddos accepts actions 0, 1, 3 and 4; any other value, 2 included, logs and
                // returns without sending.
                if (!(action == 0 || action == 1 || action == 3 || action == 4)) {
                    logger.error("ddos message action Error pin:{}, serviceCode:{}, resourceId:{}, action:{}!",new Object[]{pin, serviceCode, resourceId,action});
                    return;
                }else {
                    message.setAttribute("MIDDLE_LAYER_CONSUMER","taltevik-ddos");
                    message.setApp(appName);
                    message.setTopic(topicName);
                    param.put("pin", pin);
                    param.put("resourceId", resourceId);
                    // The body does not carry the action itself; opType is the fixed string
                    // bill_state_change for every accepted action.
                    param.put("opType", "bill_state_change");
                    message.setText(param.toJSONString());
                }
        }  else if("live".equals(serviceCode)) {
            // Live accepts only action 0, giving command 1, and action 1, giving command 2; every
            // other action logs and returns without sending.
            int command = 0;
            if(action == 0) {
                // 继续运营
                command = 1;
            } else if(action == 1) {
                // 停止运营
                command = 2;
            } else {
                logger.error("manageResource - error, unsupported action! serviceCode:{}, action:{}",new Object[]{serviceCode, action});
                return;
            }
            // Region goes into the live body as given and may be null, since this branch never
            // validates it.
            Map<String, Object> textMap = new HashMap<>();
            textMap.put("pin", pin);
            textMap.put("resourceId", resourceId);
            textMap.put("region", region);
            textMap.put("command", command);

            message.setAttribute("MIDDLE_LAYER_CONSUMER","taltevik-live");
            message.setText(JSON.toJSONString(textMap));
            message.setApp(appName);
            message.setTopic(topicName);
	   } else {
            message.setApp(appName);
            message.setTopic(topicName);
            message.setAttribute("MIDDLE_LAYER_CONSUMER","taltevik-cap");

            // Fallback for any other service code: actions 0–4 each pick a status name; for other
            // action values no status key is put and the message is still sent.
            Map chargeInfo = new HashMap<>();
            if (action == 0) {
                chargeInfo.put("status", "START");
            } else if (action == 1) {
                chargeInfo.put("status", "ARREARAGE_STOP");
            } else if (action == 2) {
                chargeInfo.put("status", "ARREARAGE_DESTROY");
            } else if (action == 3) {
                chargeInfo.put("status", "EXPIRE_STOP");
            } else if (action == 4) {
                chargeInfo.put("status", "EXPIRE_DESTROY");
            }
            chargeInfo.put("pin", pin);
            // The list always holds exactly one entry, built from this call's resourceId and
            // serviceCode.
            List<Map<String, String>> resources = new ArrayList<>();
            Map<String, String> resource = new HashMap<>();
            resource.put("resourceId", resourceId);
            resource.put("serviceCode", serviceCode);
            resources.add(resource);
            chargeInfo.put("resources", resources);
            message.setText(JSON.toJSONString(chargeInfo));
        }

        // Every branch that reaches this point has set app, topic, consumer attribute and text.
        try {
            logger.info("JMQ sendMessage -- begin app:{},topic:{},attribute:{},text:{}",new Object[]{message.getApp(), message.getTopic() ,message.getAttributes(),message.getText()});
            jmqService.send(message);
            logger.info("JMQ sendMessage -- end : {}",new Object[]{message});
        } catch (JMQException e) {
            logger.error("Send message error!", e);
            // A send failure is rethrown unchecked with the JMQException as cause, so callers see
            // a RuntimeException rather than a silent drop.
            throw new RuntimeException("Send message error!", e);
        }

        logger.info("manageResource - end, resourceId:{}",new Object[]{resourceId});
    }
}
