package br.com.draroren.ziptaxi;

import android.graphics.Bitmap;

/**
 * Interface para baixar a imagem da web
 *
 */
interface AsyncTaskCompleteListenerDownloadImage 
{
   /**
    * Metodo responsavel por receber o Bitmap baixado
    */
   void onTaskComplete_DownloadImagem(Bitmap bitmap);
}
