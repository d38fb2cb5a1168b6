package com.valdavio.littleant.ws.protocol.message;

/**
 * A message protocol whose message carries a file, sent without an upload.
 */
public class FileMessageProtocol extends MessageProtocol {

    public FileMessageProtocol(String command) {
        super(command);
    }
}
