package com.velronia.letsencrypt;

public interface CertificateConfig {
	public String getAccount();
	public String getLocation();
	public String getHostName();
	public String getChallengeType();
	public String getWebRootPath();
}
