// SKELETON
package com.ibm.team.rtc.common.configuration;

public interface IConfiguration {
}
