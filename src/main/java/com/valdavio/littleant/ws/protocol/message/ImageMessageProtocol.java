package com.valdavio.littleant.ws.protocol.message;

/**
 * A message protocol whose message carries an image (attachment type 1), uploaded before it is sent.
 */
public class ImageMessageProtocol extends MessageProtocol {

    public ImageMessageProtocol(String command) {
        super(command);
    }
}
