package com.valbetor.jraf.web;

/**
 * 功能说明 ：DWR核心类
 * 该类已废弃
 */
@Deprecated
public class DWRService {
}
