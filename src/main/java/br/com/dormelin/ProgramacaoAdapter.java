/*
 * Fills item_programacao rows of a RecyclerView from ProgramacaoItens, showing each program's
 * name, start time and presenter, with the presenter photo loaded by Picasso. The constructor
 * records today's weekday in Brazilian Portuguese and the day dia that the list belongs to.
 * onBindViewHolder maps dia to a weekday name. When the list is for today, it paints a row green
 * if no CURRENT_PROGRAMATION_START_TIME preference is stored, or if that preference equals the
 * row's start time.
 */
package br.com.dormelin;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ProgramacaoAdapter extends RecyclerView.Adapter<ProgramacaoAdapter.ProgramacaoViewHolder> {

    private Context mContext;
    private ArrayList<ProgramacaoItens> mProgramacaoItens;
    SharedPreferences pref;
    String day;
    String dia;


    public ProgramacaoAdapter(Context context, ArrayList<ProgramacaoItens> programacaoItens, String dia) {

        mContext = context;
        mProgramacaoItens = programacaoItens;
        pref = PreferenceManager.getDefaultSharedPreferences(context);
        // Today's weekday name in Brazilian Portuguese, taken once when the adapter is built. It is
        // compared below with the name mapped from dia.
        day = new SimpleDateFormat("EEEE", new Locale("pt", "BR")).format(new Date());
        this.dia = dia;

    }

    @Override
    public ProgramacaoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_programacao, parent, false);
        return new ProgramacaoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ProgramacaoViewHolder holder, int position) {
        ProgramacaoItens currentItem = mProgramacaoItens.get(position);

        String programa = currentItem.getPRO_NAME();
        String inicio = currentItem.getPRG_INICIO();
        String locutor = currentItem.getLOC_NOME();
        String foto = currentItem.getLOC_FOTO();
        Log.e("foto",foto);
        // Maps "1" (Sunday) through "7" (Saturday), the same numbering as Calendar.DAY_OF_WEEK.
        // The field is overwritten with the name, so on later binds no number matches and the name
        // stays; any other value passes through unchanged.
        if (dia.equals("1")) {
            dia = "domingo";
        }else if (dia.equals("2")){
            dia = "segunda-feira";
        }else if (dia.equals("3")){
            dia = "terça-feira";
        }else if (dia.equals("4")){
            dia = "quarta-feira";
        }else if (dia.equals("5")){
            dia = "quinta-feira";
        }else if (dia.equals("6")){
            dia = "sexta-feira";
        }else if (dia.equals("7")){
            dia = "sábado";
        }


            // Example: dia "4" on a Wednesday becomes "quarta-feira", equals day, and the row is
            // considered for highlighting.
            if (day.equals(dia)) {
                // With no stored start time, every row of today's list is highlighted. With a
                // stored time, only a row whose start time equals it exactly is highlighted.
                if (pref.getString("CURRENT_PROGRAMATION_START_TIME", null) == null) {
                    holder.bg.setBackground(new ColorDrawable(mContext.getResources().getColor(R.color.verd)));
                } else if (pref.getString("CURRENT_PROGRAMATION_START_TIME", null).equals(inicio)) {
                    holder.bg.setBackground(new ColorDrawable(mContext.getResources().getColor(R.color.verd)));
                }
            }

        holder.inicio.setText(inicio);
        holder.locutor.setText(locutor);
        holder.programacao.setText(programa);
        // fit() waits until the ImageView has been measured, then scales the image to it.
        // centerCrop() fills the view and trims the overflow. foto is used as the image location as
        // given.
        Picasso.with(mContext).load(foto).fit().centerCrop().into(holder.foto);

        Log.e("foto",locutor+" - "+foto);
    }

    @Override
    public int getItemCount() {
        return mProgramacaoItens.size();
    }

    public class ProgramacaoViewHolder extends RecyclerView.ViewHolder {
        public ImageView foto;
        public TextView programacao;
        public TextView locutor;
        public TextView inicio;
        ConstraintLayout bg;

        public ProgramacaoViewHolder(View itemView) {
            super(itemView);

            // findViewById casts to the field's type, so the view with id linearLayout4 must be a
            // ConstraintLayout; otherwise this throws ClassCastException.
            bg = itemView.findViewById(R.id.linearLayout4);
            foto = itemView.findViewById(R.id.image_programacao_foto);
            programacao = itemView.findViewById(R.id.text_programacao_prog);
            locutor = itemView.findViewById(R.id.text_programacao_locutor);
            inicio = itemView.findViewById(R.id.text_programacao_inicio);

        }
    }
}
