package com.example.ottweb.player;

/**
 * EOS盒子上的播放器：盒子的系统MediaPlayer即EOS硬件解码播放器
 */
public class EosPlayer extends DefalutMediaPlayer {
}
