package br.com.draroren.ziptaxi;

import android.location.Address;

/**
 * Interface para o retorno da busca de endereço
 *
 */
interface AsyncTaskCompleteListener_Geo
{
   /**
    * Receives the Address returned by the address lookup.
    */
   void onTaskComplete_async(Address objaddress);
}
