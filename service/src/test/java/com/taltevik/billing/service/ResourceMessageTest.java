/*
 * Checks the messages that manageResource sends to resource owners and the plain send of
 * JMQService, reading back what the producer bean has recorded. sent() lists a pin's messages
 * under the configured topic, and send() runs one action, asserts exactly one new message with the
 * configured app, topic and the consumer attribute for that service, and returns its parsed text.
 * The tests walk each action per service, then unknown actions, bad regions and ignored input,
 * then a refused send.
 */
package com.taltevik.billing.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jd.jmq.client.producer.MessageProducer;
import com.jd.jmq.common.exception.JMQException;
import com.jd.jmq.common.message.Message;

import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * 发给资源方的资源管理消息
 */
class ResourceMessageTest extends BillingTestBase {

    @Autowired
    private ResourceService resourceService;

    @Autowired
    private JMQService jmqService;

    /**
     * The test reads back the messages this producer has sent through getMessages.
     */
    @Resource(name = "taltevikBillingProducer")
    private MessageProducer producer;

    @Value("${prop.jmq.app}")
    private String app;

    @Value("${prop.jmq.topic}")
    private String topic;

    /** the messages of one pin under the configured topic, in the order sent */
    private List<Message> sent(String pin) {
        // Messages without text are skipped, and a pin unique to each test keeps other tests'
        // messages out.
        return producer.getMessages(topic).stream()
                .filter(m -> m.getText() != null && m.getText().contains(pin)).collect(Collectors.toList());
    }

    private JSONObject send(String pin, String serviceCode, String resourceId, String region, int action, String consumer) {
        // The count taken before the call proves exactly one message was added, and since the list
        // keeps the order sent, the message at that index is the new one.
        int before = sent(pin).size();
        resourceService.manageResource(pin, serviceCode, resourceId, region, action);
        List<Message> messages = sent(pin);
        assertEquals(before + 1, messages.size());
        Message message = messages.get(before);
        assertEquals(app, message.getApp());
        assertEquals(topic, message.getTopic());
        assertEquals(consumer, message.getAttributes().get("MIDDLE_LAYER_CONSUMER"));
        return JSON.parseObject(message.getText());
    }

    @Test
    void eachActionIsSentToTheResourceSide() {
        String pin = uid("pin");
        String vm = uid("vm");
        String[] statuses = {"START", "ARREARAGE_STOP", "ARREARAGE_DESTROY", "EXPIRE_STOP", "EXPIRE_DESTROY"};
        // For vm, actions 0 to 4 map in turn to the five statuses, and each message names the
        // resource and its service.
        for (int action = 0; action < statuses.length; action++) {
            JSONObject text = send(pin, "vm", vm, "hb", action, "taltevik-cap");
            assertEquals(statuses[action], text.getString("status"));
            JSONObject resource = text.getJSONArray("resources").getJSONObject(0);
            assertEquals(vm, resource.getString("resourceId"));
            assertEquals("vm", resource.getString("serviceCode"));
        }

        String[] locations = {"gz", "guangzhou", "hb", "beijing", "hd", "suqian"};
        int[] optTypes = {1, 2, 3, 2, 3};
        // Storage uses locations in pairs of region code and expected location: action 3 gives
        // index 3 % 3 * 2 = 0, so region gz must come out as guangzhou; cdn sends the same optType
        // with no region.
        for (int action = 0; action < optTypes.length; action++) {
            JSONObject text = send(pin, "storage", uid("oss"), locations[action % 3 * 2], action, "taltevik-storage");
            assertEquals(optTypes[action], text.getIntValue("optType"));
            assertEquals(locations[action % 3 * 2 + 1], text.getString("location"));
            assertEquals(optTypes[action], send(pin, "cdn", uid("cdn"), null, action, "taltevik-cdn").getIntValue("optType"));
        }

        String ddos = uid("ddos");
        // For ddos, action 3 sends the resource id with opType bill_state_change.
        JSONObject text = send(pin, "ddos", ddos, "hb", 3, "taltevik-ddos");
        assertEquals(ddos, text.getString("resourceId"));
        assertEquals("bill_state_change", text.getString("opType"));

        String live = uid("live");
        // Live maps action 0 to command 1 and action 1 to command 2.
        assertEquals(1, send(pin, "live", live, "hb", 0, "taltevik-live").getIntValue("command"));
        text = send(pin, "live", live, "hb", 1, "taltevik-live");
        assertEquals(2, text.getIntValue("command"));
        assertEquals(live, text.getString("resourceId"));
        assertEquals("hb", text.getString("region"));
    }

    /**
     * Checks the exceptions and the ignored cases, then a send that the producer refuses.
     */
    @Test
    void unknownActionsAndMissingValuesAreAnsweredAsTheCodeSays() {
        String pin = uid("pin");
        // The same text, Error opType:0, comes for storage action 7 and for cdn action 5; the
        // message does not carry the action that was given.
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> resourceService.manageResource(pin, "storage", uid("oss"), "hb", 7));
        assertEquals("Error opType:0", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> resourceService.manageResource(pin, "storage", uid("oss"), "xx", 0));
        assertEquals("Error regin:xx", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> resourceService.manageResource(pin, "cdn", uid("cdn"), "hb", 5));
        assertEquals("Error opType:0", e.getMessage());
        // ddos only knows 0, 1, 3, 4 and live only 0, 1: nothing goes out
        resourceService.manageResource(pin, "ddos", uid("ddos"), "hb", 2);
        resourceService.manageResource(pin, "live", uid("live"), "hb", 3);
        resourceService.manageResource("", "vm", uid("vm"), "hb", 0);
        resourceService.manageResource(pin, "vm", null, "hb", 0);
        assertTrue(sent(pin).isEmpty());
        // other services send an unknown action without a status
        JSONObject text = send(pin, "vm", uid("vm"), "hb", 9, "taltevik-cap");
        assertNull(text.get("status"));
        assertEquals(pin, text.getString("pin"));

        // the producer refuses the message (no topic set): the caller is told
        Object target = AopTestUtils.getTargetObject(resourceService);
        ReflectionTestUtils.setField(target, "topicName", "");
        try {
            assertThrows(RuntimeException.class, () -> resourceService.manageResource(pin, "vm", uid("vm"), "hb", 0));
        } finally {
            ReflectionTestUtils.setField(target, "topicName", topic);
        }
    }

    /**
     * Expects the plain send to reach another topic, and a null message or one without a topic to
     * throw JMQException.
     */
    @Test
    void jmqServiceHandsMessagesToTheProducer() throws JMQException {
        String pin = uid("pin");
        String otherTopic = uid("topic");
        Message message = new Message();
        message.setTopic(otherTopic);
        message.setText("{\"pin\":\"" + pin + "\"}");
        jmqService.send(message);
        assertEquals(message.getText(), producer.getMessages(otherTopic).get(0).getText());
        // The message went to another topic, so sent(pin) under the configured topic sees nothing.
        assertTrue(sent(pin).isEmpty());

        assertThrows(JMQException.class, () -> jmqService.send(null));
        Message noTopic = new Message();
        noTopic.setText("x");
        assertThrows(JMQException.class, () -> jmqService.send(noTopic));
        // The failed sends added nothing to that topic.
        assertEquals(1, producer.getMessages(otherTopic).size());
    }
}
