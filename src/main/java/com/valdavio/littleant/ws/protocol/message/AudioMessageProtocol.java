package com.valdavio.littleant.ws.protocol.message;

/**
 * A message protocol whose message carries a voice message (attachment type 2), uploaded before it is sent.
 */
public class AudioMessageProtocol extends MessageProtocol {

    public AudioMessageProtocol(String command) {
        super(command);
    }
}
