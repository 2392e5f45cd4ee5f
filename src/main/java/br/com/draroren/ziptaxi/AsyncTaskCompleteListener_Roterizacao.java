package br.com.draroren.ziptaxi;

import br.com.draroren.ziptaxi.ent.Taxista;

import java.util.ArrayList;

/**
 * Interface para o retorno da roterização
 *
 */
interface AsyncTaskCompleteListener_Roterizacao
{
   /**
    * Receives the list of Taxista objects returned by the routing request.
    */
   void onTaskComplete_Roterizacao(ArrayList<Taxista> listataxista);
}
