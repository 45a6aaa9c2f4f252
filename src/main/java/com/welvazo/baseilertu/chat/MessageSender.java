/*
 * Sends chat messages to the server one at a time on a background thread and reports each result.
 * sendMessage pairs the message with its prepared XML request and queues a task. The task posts
 * the request, reads the reply and sets the message's status, server id and send time in place
 * before passing the same message to the callback, which runs on the worker thread rather than the
 * caller's.
 */
package com.welvazo.baseilertu.chat;

import com.welvazo.baseilertu.common.Constants;
import com.welvazo.baseilertu.common.Utils;
import com.welvazo.baseilertu.entity.ChatMessage;

import java.io.StringReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class MessageSender {
    private MessageSenderCallback callback;
    ExecutorService executorService;

    public MessageSender(MessageSenderCallback callback) {
        this.callback = callback;
        // One thread means queued messages are sent in the order sendMessage was called.
        executorService = Executors.newSingleThreadExecutor();
    }

    public void sendMessage(ChatMessage message, String xmlRequest) {
        MessageToSend messageToSend = new MessageToSend(message, xmlRequest);
        executorService.submit(new MessageSenderTask(messageToSend));
    }

    class MessageSenderTask implements Runnable {
        MessageToSend messageToSend;

        MessageSenderTask(MessageToSend messageToSend) {
            this.messageToSend = messageToSend;
        }

        @Override
        public void run() {
            try {
                // Stays empty when sending throws, so parsing is skipped and the message is
                // reported as Failed.
                String results = "";
                try {
                    results = Utils.sendRequest(Constants.URL_SEND_CHAT, messageToSend.msg);
                } catch (Exception e) {
                    messageToSend.message.setMessageStatus(MessageStatus.Failed);
                }

                // A null reply also skips parsing and leaves the status unchanged.
                if (results != null && !results.isEmpty()) {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    try {
                        DocumentBuilder builder = dbf.newDocumentBuilder();
                        Document dom = builder.parse(new InputSource(new StringReader(results)));
                        // Any errorDesc element marks the message Failed; a reply with no message
                        // element leaves the status as it was.
                        if (dom.getElementsByTagName("errorDesc").getLength() > 0) {
                            messageToSend.message.setMessageStatus(MessageStatus.Failed);
                        } else {
                            NodeList nodes = dom.getElementsByTagName("message");
                            if (nodes.getLength() > 0) {
                                Element el = (Element) nodes.item(0);
                                String messageId = el.getAttribute("id");
                                // Read before any setter, so a missing send_date_time throws, is
                                // logged, and marks the message Failed.
                                String sendDate = el.getElementsByTagName("send_date_time").item(0).getTextContent();
                                messageToSend.message.setMessageId(messageId);
                                messageToSend.message.setMessageStatus(MessageStatus.Sent);
                                messageToSend.message.setSendTime(sendDate);
                            }
                        }
                    } catch (ParserConfigurationException pce) {
                        // A parser setup failure is only logged, without changing the status.
                        pce.printStackTrace();
                    } catch (Exception se) {
                        se.printStackTrace();
                        messageToSend.message.setMessageStatus(MessageStatus.Failed);
                    }
                }
                // Called for every outcome, success or failure.
                if (callback != null) {
                    callback.onSent(messageToSend.message);
                }
            } catch (Throwable e) {
                // Any throwable, including one thrown by the callback, is only logged.
                e.printStackTrace();
            }
        }
    }

    /**
     * Pairs the message object, whose fields are updated in place, with the request text to post.
     */
    private class MessageToSend {
        public MessageToSend(ChatMessage message, String msg) {
            this.message = message;
            this.msg = msg;
        }

        public ChatMessage message;
        public String msg;
    }

    public interface MessageSenderCallback {
        public void onSent(ChatMessage message);
    }
}
