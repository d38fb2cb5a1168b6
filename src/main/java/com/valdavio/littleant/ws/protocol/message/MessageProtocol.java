package com.valdavio.littleant.ws.protocol.message;

import com.valdavio.littleant.ws.protocol.JsonProtocol;

/**
 * A protocol of the message sockets; a chat message travels under the field "message".
 */
public class MessageProtocol extends JsonProtocol {

    public MessageProtocol(String command) {
        super(command);
    }
}
