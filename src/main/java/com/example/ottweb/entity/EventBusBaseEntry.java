package com.example.ottweb.entity;

/**
 * EventBus消息的基类
 */
public class EventBusBaseEntry {
}
