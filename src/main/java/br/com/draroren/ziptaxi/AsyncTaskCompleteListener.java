package br.com.draroren.ziptaxi;

import br.com.draroren.ziptaxi.ent.cls_retorno;

/**
 * Interface implementada pelas chamadas asincronas da aplicacao
 *
 */
interface AsyncTaskCompleteListener
{
   /**
    * Metodo responsavel por receber o objeto de retorno
    */
   void onTaskComplete_async(cls_retorno objretorno);
}
