package com.obmelia.drmagent.v2;

/**
 * The Class GenerateJoinDomainChallengeResponse.
 */
public class GenerateJoinDomainChallengeResponse {

    /**
     * The challenge bytes.
     */
    public byte[] challengeBytes;

    /**
     * The challenge string.
     */
    public String challengeString;
}
