package br.com.meldaria.skw.environment.utils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Matcher;

public class ApplicationServerUtil {
    /**
     * Returns the one .ear in dir whose name matches SYSTEM_EAR_PATTERN, or null if none or if dir
     * can't be listed. More than one match throws, listing every matching file.
     */
    public static File getSystemEar(File dir){
		File[] earFileNames = dir.listFiles(new FilenameFilter(){
		@Override
			public boolean accept(File dir, String name) {
				if(!name.endsWith(".ear")){
					return false;
				}
				Matcher m = EnvironmentUtil.SYSTEM_EAR_PATTERN.matcher(name);
				return m.find();
			}
		});
		if(earFileNames == null){
			return null;
		}
		if(earFileNames.length > 1){
			StringBuilder stb = new StringBuilder();
			stb.append("Erro interno: O diretório ");
			stb.append(dir.getAbsolutePath());
			stb.append(" contém mais de uma instalação do sistema. Arquivos: ");
			for(int i = 0; i < earFileNames.length; i++){ 
				stb.append("\n-> ");
				stb.append(earFileNames[i]);
			}
			throw new IllegalStateException(stb.toString());
		}else if(earFileNames.length == 1){
			return earFileNames[0];
		}else{
			return null;
		}
	
	}
}
