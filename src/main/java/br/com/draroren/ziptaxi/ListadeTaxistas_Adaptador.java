/*
 * Fills each taxi-driver row of a ListView from a list of Taxista entries, reusing inflated rows
 * through a ViewHolder kept in the view's tag. getView binds the name, model, rating, favourite
 * mark, distance, time, acceptance bar and click handlers, then passes the holder to
 * CarregaImagemApartirURL. That method takes the photo from the app-wide cache in CustomAplication
 * or downloads it asynchronously. The holder's codTaxista must be set before that call, because
 * the download callback compares it to tell whether the row still shows the same driver. Row
 * clicks are sent on to the ListView, so its item-click handling still runs.
 */
package br.com.draroren.ziptaxi;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.draroren.ziptaxi.ent.Taxista;

import java.util.List;

public class ListadeTaxistas_Adaptador extends BaseAdapter{ 
	private List<Taxista> item;
	/**
	 * Holds the holder of the row bound most recently; getView reassigns it on every call, so it
	 * carries no state from one row to the next.
	 */
	private ViewHolder viewHolder = null;
	private Context context;
	/**
	 * Kept so that a click on a row can be sent back through performItemClick.
	 */
	private ListView listView;
	
	public ListadeTaxistas_Adaptador(Context context, List<Taxista> item, ListView listView) { 
		this.listView = listView;
		this.item = item; 
		this.context = context;
	} 
	public int getCount() { 
		return item.size(); 
	} 
	public Taxista getItem(int posicao) {
		return item.get(posicao); 
	}
	
	/**
	 * Uses the driver code, not the position, as the id of a row.
	 */
	public long getItemId(int posicao) {
		return item.get(posicao).getCodTaxista();
	}
	
	public View getView(final int posicao, View view, ViewGroup parent) { 
		if (view == null) {
			view = LayoutInflater.from(context).inflate(R.layout.linha_listview, null);
			
			viewHolder = new ViewHolder(); 
			
			viewHolder.nome = (TextView) view.findViewById(R.id.tv_nome_taxista_listView);			
			viewHolder.modelo = (TextView) view.findViewById(R.id.tv_marca_veiculo);
			viewHolder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar_linha_listView);
			viewHolder.mediaAceitas = (TextView) view.findViewById(R.id.tv_medias_aceitas);
			viewHolder.favorito = (ImageView) view.findViewById(R.id.img_favorito);
			viewHolder.distance = (TextView) view.findViewById(R.id.tv_distancia_estimada);
			viewHolder.tempo_estimado = (TextView) view.findViewById(R.id.tv_tempo);
			viewHolder.totalAvaliadas = (TextView) view.findViewById(R.id.tv_total_avaliadas);
			viewHolder.imgTaxista = (ImageView) view.findViewById(R.id.img_foto_taxista);
			viewHolder.progressBarMediaAceitas = (ProgressBar) view.findViewById(R.id.progressBar_adaptador_taxistas);
			viewHolder.progresso = (ProgressBar) view.findViewById(R.id.progresso);
			
			// Storing the holder in the tag lets a recycled view skip the findViewById lookups in
			// the else branch.
			view.setTag(viewHolder);
			
		}else{
			viewHolder = (ViewHolder) view.getTag();
		}
		
		Taxista t = getItem(posicao);
		
		// Must be set before CarregaImagemApartirURL below, which captures it to tell whether a
		// finished download still belongs to this row.
		viewHolder.codTaxista = t.getCodTaxista();
		viewHolder.nome.setText(t.getNomeTaxi());		
		// Shows the model, a space and then the year; when the year is null only the model and the
		// trailing space remain.
		viewHolder.modelo.setText(String.format("%s ", t.getModelo()) + (t.getAno() == null ? "" : t.getAno()));
	
		viewHolder.ratingBar.setRating(t.getAvaliacao());
		viewHolder.mediaAceitas.setText(String.format("%s%%", t.getMediaAceitas()));
		
		
		// Only the value "1", after trimming and in any case, counts as a favourite; INVISIBLE
		// rather than GONE keeps the space the icon takes in the row.
		if (t.getfavorito().trim().equalsIgnoreCase("1")){			
			viewHolder.favorito.setImageDrawable(context.getResources().getDrawable(R.drawable.favoritar_selec));			
			viewHolder.favorito.setVisibility(View.VISIBLE);
		}else{
			viewHolder.favorito.setVisibility(View.INVISIBLE);
		}
	   
		// distância em metros: converte para km com no máximo 4 caracteres
		if (!t.getdistanciaEstimada().contains("km")){
			// A distance without "km" is taken as metres: every "m" is removed and the number
			// divided by 1000. For example "1500m" gives 1.5, whose text "1.5" has length 3 and
			// shows as "1.5 km". "12345m" gives 12.345, which is cut to four characters and shows
			// as "12.3 km".
			String dist = t.getdistanciaEstimada().replace("m", "");
			Float distF = Float.parseFloat(dist) / 1000;
			int tam = String.valueOf(distF).length();
			if (tam >= 4){				
				viewHolder.distance.setText(String.valueOf(distF).substring(0, 4) + " km");
			}else{
				viewHolder.distance.setText(String.valueOf(distF).substring(0, tam) + " km");
			}
			
		}else{
			// Values that already contain "km" are shown unchanged.
			viewHolder.distance.setText(t.getdistanciaEstimada());
		}
		viewHolder.tempo_estimado.setText(t.gettempoEstimado());
		CarregaImagemApartirURL(CustomAplication.getStrServidor() + 
				"FotosTaxistas/" + t.getCodTaxista() + ".jpg", viewHolder);
		
		// Colour bands for the acceptance bar are red up to 25, yellow from 26 to 50 and green
		// above 50; for example, 40 selects yellow.
		if (t.getMediaAceitas() <= 25){
			viewHolder.progressBarMediaAceitas.setProgressDrawable(context.getResources().getDrawable(R.drawable.red_progress_lista_taxistas));
		}else if(t.getMediaAceitas() >= 26 && t.getMediaAceitas() <= 50){
			viewHolder.progressBarMediaAceitas.setProgressDrawable(context.getResources().getDrawable(R.drawable.yellow_progress_lista_taxistas));
		}else{
			viewHolder.progressBarMediaAceitas.setProgressDrawable(context.getResources().getDrawable(R.drawable.green_progress_lista_taxistas));
		}
		viewHolder.progressBarMediaAceitas.setProgress(t.getMediaAceitas());
		viewHolder.totalAvaliadas.setText(String.valueOf(t.getAvaliacoes()));
		// Listeners are set again on every bind and replace the ones left by the previous item of
		// a recycled row.
		viewHolder.totalAvaliadas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int[] position = new int[2];
				// The toast is anchored at the tapped view's position on screen, so the hint
				// appears next to it.
				v.getLocationOnScreen(position);
					
				Toast t = Toast.makeText(context, context.getString(R.string.texto_numero_total_avaliacoes), Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP | Gravity.LEFT, position[0], position[1]);
				t.show();
				
			}
		});
		
		viewHolder.progressBarMediaAceitas.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				int[] position = new int[2];
				v.getLocationOnScreen(position);
					
				Toast t = Toast.makeText(context, context.getString(R.string.texto_percent_corridas_aceitas), Toast.LENGTH_LONG);
				t.setGravity(Gravity.TOP | Gravity.LEFT, position[0], position[1]);
				t.show();
				
			}
		});
		// A click listener on the whole row consumes the touch, so the row sends it to the
		// ListView with its position and id 0 to keep the list's item-click handling working.
		view.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {				
				listView.performItemClick(v, posicao, 0);					
			}
		});
		
		return view;
	} 
	
	/**
	 * Uses the shared cache keyed by driver code when it can; otherwise shows the placeholder,
	 * downloads the image and caches it once it arrives. The row shows it only while it is still
	 * bound to that driver.
	 */
	public void CarregaImagemApartirURL(final String fileUrl, final ViewHolder objeto) {
		// Captured now so the callback can compare it with the holder's current code; the callback
		// may run after the row has been recycled for another driver.
		final int cod_taxista = objeto.codTaxista;
		Bitmap bmp;
		if (CustomAplication.ListaImgDetaxistas.containsKey(cod_taxista)){
			bmp = CustomAplication.ListaImgDetaxistas.get(cod_taxista);
			objeto.imgTaxista.setImageBitmap(bmp);
			objeto.progresso.setVisibility(View.INVISIBLE);
		}else{
			// The taxi icon is the placeholder until the download ends, and it stays if the
			// download fails.
			objeto.imgTaxista.setImageResource(R.drawable.icone_taxi);
			objeto.progresso.setVisibility(View.VISIBLE);
		
			new DownloadImagem(context, fileUrl, new AsyncTaskCompleteListenerDownloadImage() {
				
				@Override
				public void onTaskComplete_DownloadImagem(Bitmap objbmp) {
					// Hides the spinner only while the row still shows this driver, so a newer
					// download's spinner on the same row is left alone.
					if (objeto.codTaxista == cod_taxista){
						objeto.progresso.setVisibility(View.INVISIBLE);
					}
					if (objbmp != null){
						if (objeto.codTaxista == cod_taxista){
							objeto.imgTaxista.setImageBitmap(objbmp);
						}
						// Cached even if the row has moved on to another driver, so the next bind
						// of this driver finds it in the cache.
						CustomAplication.ListaImgDetaxistas.put(cod_taxista, objbmp);
					}
					// falhou o download: a linha fica com o ícone
				}
			}).execute();
		}		
	}
	
	/**
	 * Caches the row's child views; codTaxista records the driver currently bound to the row.
	 */
	private class ViewHolder { 
		public TextView nome;		
		public TextView modelo;		
		public RatingBar ratingBar;
		public TextView mediaAceitas;
		public ImageView favorito;
		public TextView distance;
		public TextView tempo_estimado;
		public TextView totalAvaliadas;
		public ImageView imgTaxista;
		public ProgressBar progressBarMediaAceitas;
		public ProgressBar progresso;
		public int codTaxista; 
	} 
}
