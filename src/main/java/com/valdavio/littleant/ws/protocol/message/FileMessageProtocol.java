package com.valdavio.littleant.ws.protocol.message;

/**
 * A message protocol whose message carries a file, kept locally.
 */
public class FileMessageProtocol extends MessageProtocol {

    public FileMessageProtocol(String command) {
        super(command);
    }
}
