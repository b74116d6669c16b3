package com.music.zyg.model;

public class ConsumeInfo {
    public int consumeType; //消费方式类型 1:"充值VIP ",2:"特价VIP",3:"模拟考试,4"续VIP ",5:"复习卷和预览卷",6:"下载听音",7:"下载基本乐理",8:"下载和声",9:"下载分析",10:"下载空白五线乐谱",11:"下载乐库",12:"下载练耳",13:"解锁听写乐谱答案"
    public String consumeTime;
    public int coin;  //喜豆
    /**
     * Stored as float, so summing several prices can pick up rounding error.
     */
    public float price;  //人民币
}
