package com.velronia.ajaxfe.client;

public interface ChunkListener {
   public void onChunk (String fileName, String sessionId, long done, long total);
}
