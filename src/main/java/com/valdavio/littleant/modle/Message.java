/*
 * Carries one chat message: ids, a command and content, a creation time, a state, a target given
 * as toType plus toId, sender and recipient users or a group, and optional attachment, expression
 * and competition objects. There are only getters and setters, so callers keep any link between
 * these fields.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.Date;

public class Message implements Serializable {
    private long id;
    /**
     * uuid is a String kept apart from the numeric id; nothing here generates or checks either
     * one.
     */
    private String uuid;
    private String command;
    private String content;
    /**
     * A Date held by reference, so mutating the returned value changes the message.
     */
    private Date createTime;
    /**
     * state and toType are plain ints that default to 0, and this class gives their values no
     * meaning.
     */
    private int state;
    private int toType;
    /**
     * toId is stored apart from toUser and toChatGroup, and setting one does not update the
     * others.
     */
    private long toId;
    private Users fromUser;
    private Users toUser;
    private ChatGroup toChatGroup;
    /**
     * The attachment, expression and competition fields are each null unless set, so readers check
     * them before use.
     */
    private MessageAttachMent attachment;
    private ExpressionItem expressionItem;
    private Competition competition;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getToType() {
        return toType;
    }

    public void setToType(int toType) {
        this.toType = toType;
    }

    public long getToId() {
        return toId;
    }

    public void setToId(long toId) {
        this.toId = toId;
    }

    public Users getFromUser() {
        return fromUser;
    }

    public void setFromUser(Users fromUser) {
        this.fromUser = fromUser;
    }

    public Users getToUser() {
        return toUser;
    }

    public void setToUser(Users toUser) {
        this.toUser = toUser;
    }

    public ChatGroup getToChatGroup() {
        return toChatGroup;
    }

    public void setToChatGroup(ChatGroup toChatGroup) {
        this.toChatGroup = toChatGroup;
    }

    public MessageAttachMent getAttachment() {
        return attachment;
    }

    public void setAttachment(MessageAttachMent attachment) {
        this.attachment = attachment;
    }

    public ExpressionItem getExpressionItem() {
        return expressionItem;
    }

    public void setExpressionItem(ExpressionItem expressionItem) {
        this.expressionItem = expressionItem;
    }

    public Competition getCompetition() {
        return competition;
    }

    public void setCompetition(Competition competition) {
        this.competition = competition;
    }
}
