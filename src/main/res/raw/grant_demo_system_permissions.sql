do begin declare v_schema nvarchar(256); select current_schema into v_schema from dummy; exec 'grant select, execute on schema "' || :v_schema || '" to DEMO'; end
